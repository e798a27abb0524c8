/*
 * Builds the Brigadier tree for /skills. The bare form uses the sender as the player and the
 * player form uses the named player; both route to show, which prints a header and then one line
 * per skill. The set branch requires game-master permission, parses player, skill word and level,
 * and routes to set. Both handlers return 1 on success and 0 after sending a failure message.
 */
package no.garnera.ultimateskyblock.skill;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * The /skills command. /skills [player] shows the levels and progress, the favoured skill in
 * gold. /skills set <player> <skill> <level> sets a skill's level (game masters only).
 */
public final class SkillCommands {
	private SkillCommands() {}

	/**
	 * Brigadier bounds the level argument to 0..MAX_LEVEL, so set only receives levels in that
	 * range.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> node() {
		return Commands.literal("skills")
				.executes(ctx -> show(ctx.getSource(), ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
						.executes(ctx -> show(ctx.getSource(),
								net.minecraft.commands.arguments.EntityArgument.getPlayer(ctx, "player"))))
				.then(Commands.literal("set")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.argument("player", net.minecraft.commands.arguments.EntityArgument.player())
								.then(Commands.argument("skill", StringArgumentType.word())
										// Skill ids are suggested here and validated in the handler.
										.suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
												java.util.Arrays.stream(Skill.values()).map(Skill::id), builder))
										.then(Commands.argument("level", IntegerArgumentType.integer(0, SkillCurve.MAX_LEVEL))
												.executes(ctx -> set(ctx.getSource(),
														net.minecraft.commands.arguments.EntityArgument
																.getPlayer(ctx, "player"),
														StringArgumentType.getString(ctx, "skill"),
														IntegerArgumentType.getInteger(ctx, "level")))))));
	}

	private static int show(final CommandSourceStack source, final net.minecraft.server.level.ServerPlayer player) {
		final MinecraftServer server = source.getServer();
		// When skills are inactive on this server, the command fails before sending the header.
		if (!Skills.active(server)) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.skills_off"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.skills_header",
				player.getDisplayName()), false);
		for (final Skill skill : Skill.values()) {
			final long xp = Skills.xp(server, player.getUUID(), skill);
			final int cap = Skills.cap(server, player.getUUID(), skill);
			// The level comes from cumulative xp limited by the player's own cap; with cap 10 and
			// xp worth level 12, level is 10 and the max line is shown.
			final int level = SkillCurve.level(xp, cap);
			// At the cap, into and need are both 0, so the max line leaves out progress; otherwise
			// both numbers use ROOT-locale grouping, so 12345 prints as 12,345.
			final net.minecraft.network.chat.MutableComponent line = level >= cap
					? Component.translatable("message.ultimateskyblock.skill_line_max",
							skill.displayName(), level)
					: Component.translatable("message.ultimateskyblock.skill_line",
							skill.displayName(), level,
							String.format(java.util.Locale.ROOT, "%,d", SkillCurve.into(xp, cap)),
							String.format(java.util.Locale.ROOT, "%,d", SkillCurve.need(xp, cap)), cap);
			// Styling is applied to a copy of the line; favoured is queried once per skill, and
			// only the matching line is gold.
			source.sendSuccess(() -> line.copy().withStyle(
					skill == Skills.favoured(server, player.getUUID()) ? ChatFormatting.GOLD : ChatFormatting.WHITE),
					false);
		}
		return 1;
	}

	private static int set(final CommandSourceStack source, final net.minecraft.server.level.ServerPlayer player,
			final String id, final int level) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		// Skill ids are only suggested, so any word can reach this point; an unknown one fails and
		// echoes the id back.
		final Skill skill = Skill.byId(id);
		if (skill == null) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.skill_unknown", id));
			return 0;
		}
		Skills.setLevel(player, skill, level);
		// Reports the level read back through Skills.level after setLevel, not the argument
		// itself, and the true flag also announces the change to other operators.
		source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.skill_set",
				player.getDisplayName(), skill.displayName(), Skills.level(source.getServer(), player.getUUID(), skill)),
				true);
		return 1;
	}
}
