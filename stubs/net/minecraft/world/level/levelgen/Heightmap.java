// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the top non-air height of each column of a chunk.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Which states count as the top of a column for this heightmap. */
        public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> isOpaque() {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> state -> !state.isAir();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state -> state.blocksMotion();
                case MOTION_BLOCKING -> state -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !(state.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock);
            };
        }
    }

    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** The lowest y above every block of the column (local x and z, 0..15). */
    public int getFirstAvailable(int x, int z) {
        return chunk.getHeight(type, x, z);
    }
}
