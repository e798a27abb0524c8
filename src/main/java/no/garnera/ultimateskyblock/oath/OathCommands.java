/*
 * Builds the Brigadier tree for the oath command and routes each branch to a handler in Oaths or
 * OathPaths. Every executing node first resolves the source with getPlayerOrException, so a
 * console or command-block source fails with a command error before any handler runs. Bare /oath
 * lists the oaths. The preview, swear and change branches take one word and suggest every Oath id.
 * The path choose and path change branches take one word with no suggestions. Unswear, forswear
 * and back take no argument.
 */
package no.garnera.ultimateskyblock.oath;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/** The {@code /oath} command tree: listing, previewing, swearing and changing oaths, and choosing
 * or changing a path. */
public final class OathCommands {
    /**
     * Static holder only; node() is the single entry point.
     */
    private OathCommands() {}

    /**
     * Returns a new, unregistered builder on each call. The argument names "oath" and "path" must
     * match the keys read back with getString, or lookup fails at run time.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Suggestions only help with typing: any single word reaches the handler, so Oaths and
        // OathPaths receive unknown ids as typed. The root "change" literal and the one under
        // "path" are separate nodes: /oath change x changes the oath, and /oath path change x
        // changes the path.
        return Commands.literal("oath")
                .executes(ctx -> Oaths.list(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("preview")
                        .then(Commands.argument("oath", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Oath.values()).map(Oath::id), b))
                                .executes(ctx -> Oaths.preview(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "oath")))))
                .then(Commands.literal("back")
                        .executes(ctx -> Oaths.back(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("swear")
                        .then(Commands.argument("oath", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Oath.values()).map(Oath::id), b))
                                .executes(ctx -> Oaths.swear(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "oath")))))
                .then(Commands.literal("unswear")
                        .executes(ctx -> Oaths.unswear(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("forswear")
                        .executes(ctx -> Oaths.forswear(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("path")
                        .then(Commands.literal("choose")
                                .then(Commands.argument("path", StringArgumentType.word())
                                        .executes(ctx -> OathPaths.choose(
                                                ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "path")))))
                        .then(Commands.literal("change")
                                .then(Commands.argument("path", StringArgumentType.word())
                                        .executes(ctx -> OathPaths.change(
                                                ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "path"))))))
                .then(Commands.literal("change")
                        .then(Commands.argument("oath", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(Oath.values()).map(Oath::id), b))
                                .executes(ctx -> Oaths.change(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "oath")))));
    }
}
