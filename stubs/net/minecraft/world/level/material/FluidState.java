// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid type, whether it is a source, and its amount.
package net.minecraft.world.level.material;

import java.util.Objects;

public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final int amount;

    public FluidState(Fluid type, boolean source, int amount) {
        this.type = type;
        this.source = source;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public boolean isSourceOfType(Fluid fluid) {
        return source && type == fluid;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.source == source && f.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, source, amount);
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }
}
