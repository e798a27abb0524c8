/*
 * Registers the shipped notices, starts a server, and stores a cellar_raid notice in the DRAWN
 * phase at a site. Evidence.place must then move it to EVIDENCE with three clue positions, the
 * first two turned into gravel and moss. Notices register before the server starts, and signals
 * load after it.
 */
package no.garnera.ultimateskyblock.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.place.Signals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped notices: a drawn notice's clues are laid around its site and it moves to evidence. */
class NoticesTest {

    @TempDir
    Path world;

    @Test
    void aDrawnNoticeLaysItsClues() {
        MinecraftServer server = new MinecraftServer(world);
        Notices.register();                                          // as mod init does: notice/*.json at start
        server.startServer();
        Signals.load();
        ServerLevel level = server.overworld();
        BlockPos site = new BlockPos(0, 64, 0);
        // A stone floor just below the site, running from 4 before it to 20 past it on x and z,
        // gives the clues ground to sit on.
        for (BlockPos ground : BlockPos.betweenClosed(site.offset(-4, -1, -4), site.offset(20, -1, 20))) {
            level.setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState());
        }
        Notice notice = Notices.all().get("cellar_raid");
        NoticeData.Open drawn = new NoticeData.Open(notice.id(), "DRAWN", "minecraft:overworld",
                site.getX(), site.getY(), site.getZ(), List.of(), 0, Optional.empty(), 0L);
        // The notice must already be the stored open notice before place runs, because the result
        // is read back from state.
        NoticeState.get(server).update(b -> b.open(drawn));

        Evidence.place(level, notice, drawn);
        NoticeData.Open open = NoticeState.peek(server).data().open().orElseThrow();
        assertEquals("EVIDENCE", open.phase());
        assertEquals(3, open.evidence().size());
        assertEquals(Blocks.GRAVEL, level.getBlockState(BlockPos.of(open.evidence().get(0))).getBlock());
        assertEquals(Blocks.MOSS_BLOCK, level.getBlockState(BlockPos.of(open.evidence().get(1))).getBlock());
    }
}
