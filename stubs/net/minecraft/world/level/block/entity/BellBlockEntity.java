// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BellBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BellBlockEntity extends BlockEntity {
    public BellBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BELL, pos, state);
    }

    /** Ticks since the bell was last rung. */
    public int ticks;
    /** Whether the bell is swinging. */
    public boolean shaking;

    /** Rings the bell. */
    public boolean onHit(net.minecraft.core.Direction direction) {
        shaking = true;
        ticks = 0;
        return true;
    }
}
