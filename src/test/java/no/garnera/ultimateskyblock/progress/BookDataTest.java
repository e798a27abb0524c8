package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the book's data as the server loads it: a team set counted through a block tag file completes its advancement. */
class BookDataTest {

    @TempDir
    Path world;

    @Test
    void aTeamSetOverATaggedStatCompletesTheAdvancementThatWatchesIt() {
        SkyTriggers.init();                                          // as mod init does, before the data loads
        Stats.BLOCK_MINED.getClass();                                // the vanilla stat types are registered, as in the game
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Progress.scan(server);
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // test data: #datapack_test:stones holds stone and #minecraft:logs; the advancement wants two kinds of them mined
        AdvancementHolder stones = server.getAdvancements().get(
                Identifier.fromNamespaceAndPath("ultimateskyblock", "datapack_test/stones"));

        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.STONE), 1);
        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.DIRT), 1);   // not in the tag
        assertFalse(ann.getAdvancements().getOrStartProgress(stones).isDone());
        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.OAK_LOG), 1);  // in it through #minecraft:logs
        assertTrue(ann.getAdvancements().getOrStartProgress(stones).isDone());
    }
}
