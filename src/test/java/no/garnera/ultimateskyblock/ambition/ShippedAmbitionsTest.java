/*
 * Starts a MinecraftServer on a temporary world and registers commands by firing Fabric's
 * registration event by hand. A joined player then chooses the shipped "dragon" ambition with a
 * command. The test checks the sealed state, that every shipped rule change is offered and names a
 * known ambition, and what StarterChest.plan does with the foresters_chest rule.
 */
package no.garnera.ultimateskyblock.ambition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped book's ambition and rule changes, read by the mod's loaders: the ambition is chosen, every rule change is built. */
class ShippedAmbitionsTest {

    @TempDir
    Path world;

    @Test
    void theShippedAmbitionIsChosenAndEveryRuleChangeCanBeOffered() {
        // This runs before the command event is fired and the server starts, so its registrations
        // are in place for both.
        Ambitions.register();
        MinecraftServer server = new MinecraftServer(world);
        // The event is fired here with the INTEGRATED selection, as the host would fire it.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        // The mod's signals are loaded the same way mod init loads them.
        Signals.load();                                                   // as mod init does: the carve cue
        // The world is marked as having its island at the origin, with the tag "test".
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);

        // Choosing the ambition both seals the state and records "dragon" as the choice.
        server.getCommands().performPrefixedCommand(ann.createCommandSourceStack(), "/skyblock ambition choose dragon");
        assertTrue(AmbitionState.get(server).sealed());
        assertEquals("dragon", AmbitionState.get(server).chosen());

        List<AmbitionData.RuleChange> all = RuleChanges.all(server);
        // offered returns a filtered list, so equality means the filter dropped no shipped rule.
        assertEquals(all, RuleChanges.offered(all));                      // each effect is one the code builds
        // Each rule must name an ambition that can be found; the rule's id is the failure message.
        all.forEach(rule -> assertNotNull(Ambitions.find(rule.ambition()), rule.id()));
        // The forester's chest trades the starter ice for a sapling once Tamsin sells ice.
        StarterChest.Plan plan = StarterChest.plan(List.of("minecraft:lava_bucket", "minecraft:ice"),
                all.stream().filter(rule -> rule.id().equals("foresters_chest")).toList(), true);
        // With the last argument true, the rule removes the starter ice and leaves the lava bucket
        // alone.
        assertEquals(Set.of("minecraft:ice"), plan.remove());
        assertEquals(List.of(new StarterChest.Stack("minecraft:oak_sapling", 1)), plan.add());
    }
}
