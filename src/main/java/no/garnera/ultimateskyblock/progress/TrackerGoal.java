package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.skill.Mastery;
import no.garnera.ultimateskyblock.skill.SkillCurve;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/** Composes optional side goals without disturbing the challenge line. */
public final class TrackerGoal {
	/** A side-goal line and its step number. */
	public record Line(Component text, int step) {}

	private TrackerGoal() {}

	/** Challenge always comes first; then the oath goal, or the mastery goal when there is no oath goal. */
	public static <T> List<T> lines(T challenge, @Nullable T mastery, @Nullable T oath) {
		List<T> lines = new ArrayList<>(2);
		lines.add(challenge);
		if (oath != null) lines.add(oath);
		else if (mastery != null) lines.add(mastery);
		return lines;
	}

	/** The player's side goal: the oath goal when there is one, otherwise the mastery goal. */
	public static @Nullable Line of(MinecraftServer server, ServerPlayer player) {
		Oath active = Oaths.of(player);
		long[] oathNumbers = active == null ? null : OathTier.goalNumbers(
				Skills.level(server, player.getUUID(), active.favoured()),
				SkillState.get(server).of(player.getUUID()).xp(active.favoured()),
				SkillCurve.steep());
		Component oath = oathNumbers == null ? null : Component.translatable(
				"mastery.ultimateskyblock.goal_oath", oathNumbers[0],
				group(oathNumbers[1]), group(oathNumbers[2]));
		Mastery.Goal masteryGoal = Mastery.goal(server, player.getUUID());
		Component mastery = masteryGoal == null ? null : Mastery.goalLine(masteryGoal);
		// The empty challenge placeholder fills slot 0, so slot 1 is the side goal when one
		// exists.
		List<Component> lines = lines(Component.empty(), mastery, oath);
		return lines.size() < 2 ? null
				: new Line(lines.get(1), oath != null ? (int) oathNumbers[0] : masteryGoal.rank());
	}

	private static String group(long value) {
		// Thousands separators with Locale.ROOT, so 1234567 renders as 1,234,567 on every server
		// locale.
		return String.format(Locale.ROOT, "%,d", value);
	}
}
