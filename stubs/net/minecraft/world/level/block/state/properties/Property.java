// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * No equals or hashCode here, so properties compare by identity as map keys, while Minecraft's
 * Property compares by value class, name and possible values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(text)) return Optional.of(value);
        }
        return Optional.empty();
    }

    /** The value after {@code value} in {@link #getPossibleValues()}, wrapping round. */
    public T next(T value) {
        List<T> values = getPossibleValues();
        int i = values.indexOf(value);
        return values.get((i + 1) % values.size());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
