/*
 * Builds a server in this process, puts the mod's /skyblock tree on its dispatcher through the
 * registration callback, and runs /skyblock budgets as one joined player. The same command is run
 * three times: without permission, at gamemaster level with budgets off, then with budgets on
 * after some are drawn. Each check reads the player's messages drained since the previous call.
 */
package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.team.BudgetState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guards the /skyblock command tree as the host builds it (the registration callback fired on the
 * server's dispatcher): the budgets view is for gamemasters only and reports the live budgets.
 */
class SkyblockCommandsTest {

    @TempDir
    Path world;

    @Test
    void budgetsIsGatedAndReportsWhatIsLeft() {
        MinecraftServer server = new MinecraftServer(world);
        // Registration comes first so the callback's invoker, fired next, reaches the mod's
        // listener.
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(player);
        // Drains the join messages so each later check sees only that command's replies.
        player.drainMessages();

        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock budgets");
        assertTrue(player.drainMessages().stream().noneMatch(m -> m.contains("budget")));

        player.setPermissionLevel(2); // gamemasters
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock budgets");
        assertEquals(List.of("[chat] message.ultimateskyblock.budgets_disabled"), player.drainMessages());

        // The config is shared, so the finally block turns the flag off again for later code.
        SkyblockConfig.get().catalystBudgetsEnabled = true;
        try {
            BudgetState budgets = BudgetState.get(server);
            for (int i = 0; i < 3; i++) budgets.take(server, "trickle", SkyblockConfig.get().trickleOresPerPlayerHour);
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock budgets");
            List<String> lines = player.drainMessages();
            // The header's argument here is 1, matching the one player on the server.
            assertEquals("[chat] message.ultimateskyblock.budgets_header[1]", lines.getFirst());
            // Trickle: 64 an hour for one player holds 32, three drawn leave 29, 64/60 a minute.
            assertEquals("[chat] message.ultimateskyblock.budget_line[message.ultimateskyblock.budget_trickle, 29, 32, 1.1]",
                    lines.getLast());
        } finally {
            SkyblockConfig.get().catalystBudgetsEnabled = false;
        }
    }
}
