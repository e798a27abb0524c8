// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BlockPosTracker: a fixed block as the place to head for.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centre;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
        this.centre = Vec3.atCenterOf(pos);
    }

    @Override
    public Vec3 currentPosition() {
        return centre;
    }

    @Override
    public BlockPos currentBlockPosition() {
        return pos;
    }
}
