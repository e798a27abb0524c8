// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: an attribute's value is its
// default (the moon phase follows the day count) passed through the time-based layers in order.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
    private final LongSupplier dayTime;
    private final List<Layer<?>> layers;

    public EnvironmentAttributeSystem(LongSupplier dayTime, List<Layer<?>> layers) {
        this.dayTime = dayTime;
        this.layers = List.copyOf(layers);
    }

    public static Builder builder(LongSupplier dayTime) {
        return new Builder(dayTime);
    }

    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) {
        return getValue(attribute, Vec3.ZERO, null);
    }

    /**
     * The position and interpolator are ignored here, so a value never varies by place as it can
     * in the game.
     */
    @SuppressWarnings("unchecked")
    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos, SpatialAttributeInterpolator interpolator) {
        long time = dayTime.getAsLong();
        V value = attribute.defaultValue();
        if (attribute == EnvironmentAttributes.MOON_PHASE) {
            value = (V) MoonPhase.values()[(int) Math.floorMod(time / 24000L, (long) MoonPhase.values().length)];
        }
        int tick = (int) Math.floorMod(time, 24000L);
        for (Layer<?> layer : layers) {
            if (layer.attribute() == attribute) value = ((Layer<V>) layer).modifier().apply(value, tick);
        }
        return value;
    }

    @FunctionalInterface
    public interface TimeBasedModifier<V> {
        V apply(V value, int tick);
    }

    public record Layer<V>(EnvironmentAttribute<V> attribute, TimeBasedModifier<V> modifier) {
    }

    public static class Builder {
        private final LongSupplier dayTime;
        private final List<Layer<?>> layers = new ArrayList<>();

        public Builder(LongSupplier dayTime) {
            this.dayTime = dayTime;
        }

        public <V> Builder addTimeBasedLayer(EnvironmentAttribute<V> attribute, TimeBasedModifier<V> modifier) {
            layers.add(new Layer<>(attribute, modifier));
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(dayTime, layers);
        }
    }
}
