/*
 * Forwards each hall cell keep and release unchanged to KeptCells, with keep also passing the
 * state to hold and the owner string.
 */
package no.garnera.ultimateskyblock.hall;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps and releases hall cells through KeptCells. */
final class Kept {
    private Kept() {}

    static void keep(ServerLevel level, BlockPos pos, BlockState state, String owner) {
        KeptCells.keep(level, pos, state, owner);
    }

    static void release(ServerLevel level, BlockPos pos) {
        KeptCells.release(level, pos);
    }
}
