// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EnderDragonFight: the End's dragon fight state.
package net.minecraft.world.level.dimension.end;

import net.minecraft.core.BlockPos;

public class EnderDragonFight {
    private boolean previouslyKilled;

    /** Each tick of the End. */
    public void tick() {
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    public void setDragonKilled() {
        previouslyKilled = true;
    }

    /** The exit portal's position, above the origin. */
    public static BlockPos getPodiumLocation(BlockPos origin) {
        return new BlockPos(origin.getX(), 64, origin.getZ());
    }
}
