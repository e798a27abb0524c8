package no.garnera.ultimateskyblock.team;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;

import org.jspecify.annotations.Nullable;

/**
 * Crew-size scaling: counts the crew around a source and reads a per-crew factor curve, applied
 * only when `crewscaleEnabled` is set in the config.
 */
public final class CrewScale {
	/// One online player as the crew-size count sees them.
	public record Member(boolean spectator, boolean fake, boolean ghost, boolean sameDimension,
						 double distanceSq) {
	}

	private CrewScale() {
	}

	/// The crew-size count: spectators, fake players, ghosts, and members outside the radius (or
	/// outside the dimension) don't count; never below one.
	public static int size(List<Member> online, int radiusBlocks) {
		// Widened to double before squaring so large radii cannot overflow int.
		double radiusSq = (double) radiusBlocks * radiusBlocks;
		int counted = 0;
		for (Member member : online) {
			if (member.spectator() || member.fake() || member.ghost() || !member.sameDimension()
					|| member.distanceSq() > radiusSq) {
				continue;
			}
			counted++;
		}
		// Never zero, so an empty area still scales as a crew of one.
		return Math.max(1, counted);
	}

	/// The server's live crew-size count: every non-spectator, non-fake, non-ghost player in the
	/// dimension and within the radius of the source.
	public static int size(MinecraftServer server, @Nullable ServerLevel level, @Nullable BlockPos near,
						   int radiusBlocks) {
		TeamState team = TeamState.get(server);
		List<Member> online = new ArrayList<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// A null level disables the dimension filter, so every dimension counts.
			boolean sameLevel = level == null || player.level() == level;
			double distanceSq = near == null ? 0
					: player.distanceToSqr(near.getX() + 0.5, near.getY() + 0.5, near.getZ() + 0.5);
			online.add(new Member(player.isSpectator(), player instanceof FakePlayer,
					team.isGhost(player.getUUID()), sameLevel, distanceSq));
		}
		// Without a source position, distance doesn't limit the count.
		return size(online, near == null ? 1073741823 : radiusBlocks);
	}

	/// The factor the per-crew curve gives at this crew size: `byCrew[size - 1]`, clamped to the
	/// curve's ends; an empty curve is identity.
	public static double factor(double[] byCrew, int size) {
		if (byCrew.length == 0) {
			return 1;
		}
		// Sizes below one use the first entry and sizes past the end use the last; e.g. a 3-entry
		// curve at size 5 reads index 2.
		return byCrew[Math.min(Math.max(size, 1), byCrew.length) - 1];
	}

	/// The factor at this crew size when crew scaling is enabled, identity otherwise.
	public static double scaled(double[] byCrew, int size) {
		return SkyblockConfig.get().crewscaleEnabled ? factor(byCrew, size) : 1;
	}
}
