// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 part of a chunk, read from it.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    public LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** The state at local coordinates (0..15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + (x & 15), (sectionY << 4) + (y & 15),
                chunk.getPos().getMinBlockZ() + (z & 15)));
    }

    /**
     * Tests every one of the 4096 states, unlike the game, which checks only the section's
     * palette.
     */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (predicate.test(getBlockState(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }
}
