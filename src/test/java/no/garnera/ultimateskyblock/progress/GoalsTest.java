/*
 * Runs /skyblock goals through the server's real command dispatcher and reads results back with
 * Goals.pinned, where true asks for the crew pin and false for the personal one. Commands are
 * registered and the registration event is fired before startServer. Pins are accepted only after
 * an island is marked placed.
 */
package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockCommands;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards /skyblock goals pinning: one crew pin shared by all, personal pins per player, refusals that keep the old pin, and clearing. */
class GoalsTest {

    @TempDir
    Path world;

    @Test
    void pinsAreCheckedSharedOrPersonalAndCleared() {
        MinecraftServer server = new MinecraftServer(world);
        // Registering hooks the mod's commands onto the callback, and invoking the event attaches
        // them to this server's dispatcher.
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        ServerPlayer ann = join(server, "Ann");
        ServerPlayer bob = join(server, "Bob");
        run(server, ann, "/skyblock goals crew harbour");
        // With no island placed, the crew pin request leaves the pin empty.
        assertEquals("", Goals.pinned(ann, true));                    // not a skyblock world yet: refused

        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        Items.DIAMOND.getClass();                                     // vanilla items are registered, as in the game
        run(server, ann, "/skyblock goals crew harbour");
        // The personal pin takes a full item id, which resolves only once vanilla items are
        // registered.
        run(server, ann, "/skyblock goals personal minecraft:diamond");
        // Bob never ran a command, yet reads Ann's crew pin while his own personal pin stays
        // empty.
        assertEquals("harbour", Goals.pinned(bob, true));             // the crew pin is shared
        assertEquals("", Goals.pinned(bob, false));
        assertEquals("minecraft:diamond", Goals.pinned(ann, false));

        // An unknown item id is refused and Ann keeps minecraft:diamond.
        run(server, ann, "/skyblock goals personal minecraft:no_such_item");
        assertEquals("minecraft:diamond", Goals.pinned(ann, false));
        run(server, ann, "/skyblock goals personal clear");
        assertEquals("", Goals.pinned(ann, false));
    }

    private static void run(MinecraftServer server, ServerPlayer player, String command) {
        // The player's own source stack is used, so commands run as that player, and the prefixed
        // form takes the leading slash.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    private static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
