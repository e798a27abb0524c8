// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type (empty, water, lava); the flowing
// ones are FlowingFluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final String name;

    protected Fluid(String name) {
        this.name = name;
    }

    public FluidState defaultFluidState() {
        return new FluidState(this, false, 0);
    }

    public FluidState getSource(boolean falling) {
        return new FluidState(this, true, 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, false, amount, falling);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    /** The block that holds this fluid state in the world (air for no fluid). */
    public BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    /** Ticks between a change beside the fluid and its flowing on. */
    public int getTickDelay(LevelReader level) {
        return 0;
    }

    /** The fluid's scheduled tick: it flows (see FlowingFluid). */
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluid) {
    }

    protected void randomTick(ServerLevel level, BlockPos pos, FluidState fluid, RandomSource random) {
    }

    protected boolean isRandomlyTicking() {
        return false;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
