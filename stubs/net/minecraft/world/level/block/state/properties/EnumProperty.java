// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a block-state property over enum constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, Predicate<T> filter) {
        return new EnumProperty<>(name, type, Arrays.stream(type.getEnumConstants()).filter(filter).toList());
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        if (value instanceof StringRepresentable named) return named.getSerializedName();
        // Enums that are not StringRepresentable fall back to the lower-case constant name here,
        // while Minecraft's EnumProperty only takes StringRepresentable enums.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
