package no.garnera.ultimateskyblock.pact;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The {@code pacts} command branch.
 */
public final class PactCommands {

    /**
     * Holds only the static node(); not instantiable.
     */
    private PactCommands() {
    }

    /**
     * The branch: status on its own, {@code propose <pact ids…>} to propose pacts, {@code agree <token>} and
     * {@code decline <token>} to answer a proposal, and the gamemaster-only {@code seal <pact ids…>} to seal pacts directly.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Every branch but seal needs a player source and fails for console; seal takes any source
        // with gamemaster permission.
        return Commands.literal("pacts")
            .executes(ctx -> Pacts.status(ctx.getSource().getPlayerOrException()))
            .then(Commands.literal("propose")
                .then(Commands.argument("pacts", StringArgumentType.greedyString())
                    .executes(ctx -> Pacts.propose(ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "pacts")))))
            .then(Commands.literal("agree")
                .then(Commands.argument("token", StringArgumentType.word())
                    .executes(ctx -> Pacts.agree(ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "token")))))
            .then(Commands.literal("decline")
                .then(Commands.argument("token", StringArgumentType.word())
                    .executes(ctx -> Pacts.decline(ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "token")))))
            .then(Commands.literal("seal")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pacts", StringArgumentType.greedyString())
                    .executes(ctx -> Pacts.sealByOperator(ctx.getSource(),
                        StringArgumentType.getString(ctx, "pacts")))));
    }
}
