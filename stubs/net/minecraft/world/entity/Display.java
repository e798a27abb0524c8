// Stand-in for Minecraft's net.minecraft.world.entity.Display: a display entity with its transformation, view range
// and interpolation held in fields; BlockDisplay holds its block state.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Display extends Entity {
    /**
     * These values sit in plain fields in this stub, unlike Minecraft, whose Display keeps
     * transformation, view range and interpolation duration in synched entity data that is sent to
     * clients.
     */
    private Transformation transformation = Transformation.identity();
    private float viewRange = 1.0F;
    private int posRotInterpolationDuration;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    protected void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public boolean blocksBuilding() {
        return false;
    }

    public Transformation getTransformation() {
        return transformation;
    }

    protected void setViewRange(float range) {
        this.viewRange = range;
    }

    public float getViewRange() {
        return viewRange;
    }

    protected void setPosRotInterpolationDuration(int duration) {
        this.posRotInterpolationDuration = duration;
    }

    public int getPosRotInterpolationDuration() {
        return posRotInterpolationDuration;
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }
    }
}
