/*
 * Adds an operator-only /skyblock ledger command that prints the server's void ledger one numbered
 * line per entry, in the ledger's stored order, coloured gold for valuable stacks and white for
 * the rest.
 */
package no.garnera.ultimateskyblock.credit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Ghosts;

/** The operator's view of the void: what the island has lost, and to whom. */
public final class LedgerCommands {

    private LedgerCommands() {}

    /**
     * Package-private; VoidLedger.register is the caller. Only the ledger node carries the
     * gamemaster permission check.
     */
    static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
                Commands.literal("skyblock").then(Commands.literal("ledger").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> list(ctx.getSource())))));
    }

    /**
     * Returns the number of entries listed, or 0 for an empty ledger, so anything reading the
     * command result sees the count.
     */
    private static int list(final CommandSourceStack source) {
        final MinecraftServer server = source.getServer();
        final var entries = VoidLedger.get(server).entries();
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.ledger_empty"), false);
            return 0;
        }
        // Ages are measured against the overworld clock, whichever dimension the item fell in.
        final long now = server.overworld().getGameTime();
        source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.ledger_header",
                entries.size(), SkyblockConfig.get().lostLedgerSize), false);
        for (int i = 0; i < entries.size(); i++) {
            final VoidLedger.Entry entry = entries.get(i);
            // Numbering is 1-based. Age is elapsed ticks, clamped at 0 and then divided by 1200
            // with truncation: 3000 ticks shows 2, and an entry stamped ahead of the overworld
            // clock shows 0. Only X and Z of the position are printed.
            final Component line = Component.translatable("message.ultimateskyblock.ledger_line",
                    i + 1, entry.stack().getCount(), entry.stack().getDisplayName(),
                    Ghosts.name(server, entry.owner()),
                    Math.max(0L, now - entry.time()) / 1200L,
                    entry.dimension().identifier().toString(), entry.pos().getX(), entry.pos().getZ());
            // The line is built once outside the supplier and copied inside it, so applying the
            // colour never changes the shared component.
            source.sendSuccess(() -> line.copy().withStyle(VoidLedger.valuable(entry.stack())
                    ? ChatFormatting.GOLD : ChatFormatting.WHITE), false);
        }
        return entries.size();
    }
}
