/*
 * Builds the /hunt command tree and routes each branch to the code that acts on it: bare /hunt
 * reopens the board, contract, pass and block take a slot number, unblock takes a kind, the notice
 * branches go to Notices and Verdict, and shop and buy go to HuntShop. Every branch needs a player
 * source, since getPlayerOrException fails for any other source. The shop handlers check that the
 * player stands at the board before acting and return 1 on success, 0 otherwise.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.contract.Notices;
import no.garnera.ultimateskyblock.contract.Verdict;

/** Slash commands for the hunt board, its notices and its shop. */
public final class HuntCommands {
    private HuntCommands() {}

    /**
     * Returns the builder without registering it. Slot arguments are bounded to 0–15, so Brigadier
     * rejects 16 or -1 before any handler runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // unblock's greedyString takes everything after "unblock " as the kind, spaces included;
        // buy's offer is a single word, with suggestions drawn from every HuntShop.Offer id.
        return Commands.literal("hunt")
                .executes(ctx -> HuntBoard.reopen((net.minecraft.server.level.ServerPlayer)
                        ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("contract")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, 15)).executes(ctx -> HuntBoard.contract(
                                (net.minecraft.server.level.ServerPlayer)
                                        ctx.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(ctx, "slot")))))
                .then(Commands.literal("pass")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, 15))
                                .executes(ctx -> HuntBoard.pass(
                                        (net.minecraft.server.level.ServerPlayer)
                                                ctx.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(ctx, "slot")))))
                .then(Commands.literal("block")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(0, 15))
                                .executes(ctx -> HuntBoard.block(
                                        (net.minecraft.server.level.ServerPlayer)
                                                ctx.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(ctx, "slot")))))
                .then(Commands.literal("unblock")
                        .then(Commands.argument("kind", StringArgumentType.greedyString())
                                .executes(ctx -> HuntBoard.unblock(
                                        (net.minecraft.server.level.ServerPlayer)
                                                ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "kind")))))
                .then(Commands.literal("notice")
                        .then(Commands.literal("pass")
                                .executes(ctx -> Notices.pass((net.minecraft.server.level.ServerPlayer)
                                        ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("truth")
                                .executes(ctx -> Verdict.press((net.minecraft.server.level.ServerPlayer)
                                        ctx.getSource().getPlayerOrException(), true)))
                        .then(Commands.literal("lie").executes(ctx -> Verdict.press(
                                (net.minecraft.server.level.ServerPlayer)
                                        ctx.getSource().getPlayerOrException(),
                                false))))
                .then(Commands.literal("shop").executes(ctx -> shop((net.minecraft.server.level.ServerPlayer)
                        ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("buy")
                        .then(Commands.argument("offer", StringArgumentType.word())
                                .suggests((c, b) ->
                                        SharedSuggestionProvider.suggest(java.util.Arrays.stream(HuntShop.Offer.values()).map(
                                                HuntShop.Offer::id), b))
                                .executes(ctx -> buy(
                                        (net.minecraft.server.level.ServerPlayer)
                                                ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "offer")))));
    }

    private static int shop(net.minecraft.server.level.ServerPlayer player) {
        // Away from the board the player gets the grey "hunt_stand" overlay and the command
        // returns 0, meaning no success.
        if (!HuntBoard.atBoard(player)) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.hunt_stand").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        HuntShop.show(player);
        return 1;
    }

    private static int buy(net.minecraft.server.level.ServerPlayer player, String id) {
        // byId gives null for a word matching no offer, such as one typed outside the suggestions.
        var offer = HuntShop.Offer.byId(id);
        // An unknown offer and being away from the board both show the same stand-at-the-board
        // overlay and return 0.
        if (offer == null || !HuntBoard.atBoard(player)) {
            no.garnera.ultimateskyblock.ui.Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.hunt_stand").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // The command reports 1 only when HuntShop.buy reports a sale.
        boolean sold = HuntShop.buy(player, offer);
        HuntShop.show(player); // the shop refreshes either way
        return sold ? 1 : 0;
    }
}
