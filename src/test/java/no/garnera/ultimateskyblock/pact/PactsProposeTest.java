/*
 * Runs /skyblock pacts propose on a hardcore server for a lone player and checks the replies and
 * PactState after each attempt. A pact from a locked circle is refused, and so is a list holding
 * an unknown id; neither seals anything. A valid comma-separated list then seals, and a later
 * proposal is refused with the sealed set unchanged. The propose helper advances 20 ticks before
 * each command.
 */
package no.garnera.ultimateskyblock.pact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockCommands;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards /skyblock pacts propose on a hardcore skyblock: a crew of one seals at once, locked and unknown pacts are refused, and a run seals only once. */
class PactsProposeTest {

    @TempDir
    Path world;

    @Test
    void aLoneCrewSealsWhatItProposesOnceAndOnlyOpenKnownPacts() {
        FabricLoader.getInstance().setGameDir(world);           // no earlier runs: only circle 1 is open
        MinecraftServer server = new MinecraftServer(world);
        // Hardcore is set before the server starts; the pact commands are tried on a hardcore
        // skyblock.
        server.setHardcore(true);
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ann.drainMessages();

        // The reply names the pact as locked, checked below.
        propose(server, ann, "heavy_souls");                    // circle 2
        assertTrue(ann.drainMessages().stream().anyMatch(m -> m.contains("pacts_locked_pact")));
        // One known pact with one unknown id: the whole proposal is refused and nothing seals.
        propose(server, ann, "lean_veins,no_such_pact");
        assertTrue(ann.drainMessages().stream().anyMatch(m -> m.contains("pacts_unknown")));
        assertFalse(PactState.get(server).sealed());

        // A space after the comma is accepted; the ids come back below in a different order from
        // the one proposed.
        propose(server, ann, "meagre_spoils, lean_veins");
        PactState state = PactState.get(server);
        assertTrue(state.sealed());
        assertEquals(List.of("lean_veins", "meagre_spoils"), state.active().ids());
        // Drained so the refusal below is the only new reply.
        assertEquals(1, state.sealedCrew());                   // no team members yet still counts one
        ann.drainMessages();

        // A run seals once: this proposal is refused and the active ids stay as they were.
        propose(server, ann, "brittle_catalysts");
        assertTrue(ann.drainMessages().stream().anyMatch(m -> m.contains("pacts_already_sealed")));
        assertEquals(List.of("lean_veins", "meagre_spoils"), PactState.get(server).active().ids());
    }

    /**
     * Ticks the server first, then runs the command as the player with the given comma-separated
     * ids.
     */
    private static void propose(MinecraftServer server, ServerPlayer player, String pacts) {
        server.tickServer(20);                                  // past the overlay's one-line-a-second floor
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock pacts propose " + pacts);
    }
}
