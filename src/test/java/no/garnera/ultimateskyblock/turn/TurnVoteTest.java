/*
 * Tests that a turn vote held in TurnState is still there when Turn.tickAt runs at tick 100 and is
 * cleared at tick 101. After that, Turn.decline with the vote's token returns 0.
 */
package no.garnera.ultimateskyblock.turn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the turn's vote before the turn begins: once expired it is dropped, and its token answers no more. */
class TurnVoteTest {

    @TempDir
    Path world;

    @Test
    void anExpiredVoteIsDroppedAndItsTokenIsStale() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Marks an island placed so that the server counts as a skyblock world, the setup that
        // every server-backed test here shares.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer bob = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Bob"));
        server.getPlayerList().placeNewPlayer(bob);
        TurnState state = TurnState.get(server);
        // The vote's last argument, 100, is the last tick it survives: the checks below keep it at
        // tick 100 and drop it at tick 101.
        state.setVote(new TurnState.Vote("t1", UUID.randomUUID().toString(), List.of(), 100));

        Turn.tickAt(server, 100);
        assertEquals("t1", state.vote().token());                 // not expired yet
        Turn.tickAt(server, 101);
        assertNull(state.vote());
        assertEquals(0, Turn.decline(bob, "t1"));
    }
}
