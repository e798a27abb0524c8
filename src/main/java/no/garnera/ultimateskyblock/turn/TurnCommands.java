/*
 * Registers the /skyblock turn subcommands. propose always returns 1, while agree and decline
 * return the 0 or 1 result of the Turn method they call. getPlayerOrException makes the command
 * fail for sources that are not players. The token is a single-word argument, which the hex tokens
 * made by propose satisfy.
 */
package no.garnera.ultimateskyblock.turn;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Registers /skyblock turn propose, agree and decline; the vote pages click these commands. */
final class TurnCommands {
	private TurnCommands() {
	}

	static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
			Commands.literal("skyblock")
				.then(Commands.literal("turn")
					.then(Commands.literal("propose")
						.executes(context -> {
							Turn.propose(context.getSource().getPlayerOrException());
							return 1;
						}))
					.then(Commands.literal("agree")
						.then(Commands.argument("token", StringArgumentType.word())
							.executes(context -> Turn.agree(
								context.getSource().getPlayerOrException(),
								StringArgumentType.getString(context, "token")))))
					.then(Commands.literal("decline")
						.then(Commands.argument("token", StringArgumentType.word())
							.executes(context -> Turn.decline(
								context.getSource().getPlayerOrException(),
								StringArgumentType.getString(context, "token"))))))));
	}
}
