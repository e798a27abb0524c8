// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid type, whether it is a source, its
// amount (1 to 8) and whether it is falling.
package net.minecraft.world.level.material;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps its type, source flag, amount and falling flag as plain fields, and equals and hashCode
 * compare those fields; in the game, fluid states are shared instances built from block-state
 * properties and are compared as the same object.
 */
public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid type, boolean source, int amount) {
        this(type, source, amount, false);
    }

    public FluidState(Fluid type, boolean source, int amount, boolean falling) {
        this.type = type;
        this.source = source;
        this.amount = amount;
        this.falling = falling;
    }

    public boolean isFalling() {
        return falling;
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    public void tick(ServerLevel level, BlockPos pos, BlockState blockState) {
        type.tick(level, pos, blockState, this);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        type.randomTick(level, pos, this, random);
    }

    public boolean isRandomlyTicking() {
        return type.isRandomlyTicking();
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
        return o instanceof FluidState f && f.type == type && f.source == source && f.amount == amount && f.falling == falling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, source, amount, falling);
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }
}
