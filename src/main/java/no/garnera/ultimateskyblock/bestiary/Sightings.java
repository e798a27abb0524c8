/*
 * Every bestiarySightTicks server ticks on a skyblock server, each living player who is not a
 * spectator or ghost scans nearby counted mobs. Kinds the team has not yet sighted, that have a
 * bestiary entry and lie within the radius and in line of sight, are added to the team's distinct
 * set. Each fresh kind feeds a link atom and an echo, and one sync follows the whole pass.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.lore.LinkRules;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Passive bestiary discovery: living players who see a counted mob within the
 * configured radius and in line of sight add its kind to the team's sighting
 * set.
 */
public final class Sightings {
	/** The team-set key for discovered bestiary entries. */
	public static final String SET = "bestiary_sighted";

	private Sightings() {
	}

	static void register() {
		ServerTickEvents.END_SERVER_TICK.register(Sightings::tick);
	}

	public static Set<String> sighted(MinecraftServer server) {
		return TeamState.get(server).distinct(SET);
	}

	private static void tick(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// A zero or negative interval turns scanning off and also keeps the modulo from dividing
		// by zero.
		if (cfg.bestiarySightTicks <= 0 || server.getTickCount() % cfg.bestiarySightTicks != 0
				|| !SkyblockState.isSkyblock(server)) {
			return;
		}
		TeamState team = TeamState.get(server);
		Set<String> seen = team.distinct(SET);
		double radius = cfg.bestiarySightRadius;
		boolean added = false;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.isSpectator() || !player.isAlive() || team.isGhost(player.getUUID())) {
				continue;
			}
			// The inflated box is a cube, so its corners reach past the radius; the
			// squared-distance check trims them, e.g. radius 16 compares against 256.
			for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
					player.getBoundingBox().inflate(radius),
					candidate -> candidate.isAlive() && BestiaryData.counts(candidate))) {
				String kind = BestiaryData.kind(mob);
				if (seen.contains(kind) || BestiaryData.entry(kind) == null
						|| mob.distanceToSqr(player) > radius * radius
						|| !player.hasLineOfSight(mob)) {
					continue;
				}
				boolean fresh = team.addDistinct(SET, kind);
				added |= fresh;
				if (fresh) {
					Links.atom(server, LinkRules.sight(kind));
					// First sight of a kind collects its marrow echo.
					Echoes.collect(server,
							"marrow/" + kind.substring(kind.indexOf(':') + 1), player);
				}
			}
		}
		// Clients are synced once per pass, however many kinds were added.
		if (added) {
			BestiarySync.changedAll(server);
		}
	}
}
