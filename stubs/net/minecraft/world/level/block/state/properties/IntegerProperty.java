// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: an integer block-state property in [min, max].
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;
    private final int min;
    private final int max;

    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name + ": " + min + ".." + max);
        this.min = min;
        this.max = max;
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) list.add(i);
        this.values = List.copyOf(list);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
