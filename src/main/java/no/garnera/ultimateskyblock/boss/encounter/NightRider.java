/*
 * Decides whether a phantom just spawned for a player becomes the Night Rider boss. The static
 * groupPlayer holds the last player a phantom was spawned for. A phantom counts only when its
 * player differs from that one, so consecutive phantoms for the same player are not reconsidered.
 * The field is cleared on server stop and by runBegins. A counted phantom rises only with a live
 * definition, enough time since rest per Rules.due, no Night Rider alive, a threat holder that
 * allows it, and no valley outside event.
 */
package no.garnera.ultimateskyblock.boss.encounter;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.monster.Phantom;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.contract.Outside;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The Night Rider may take over a phantom spawned for a player who has not slept for long enough. */
public final class NightRider {

	public static final String ID = "night_rider";

	/** The player the last phantom was spawned for. */
	private static UUID groupPlayer;

	private NightRider() {}

	/** Timing rules, free of server state. */
	public static final class Rules {

		private Rules() {}

		/**
		 * Days convert at 24000 ticks each: with days = 3, a sinceRest of 72000 or more is due,
		 * provided the cadence roll also passed.
		 */
		public static boolean due(long sinceRest, int days, boolean cadenceOk) {
			return cadenceOk && sinceRest >= days * 24000L;
		}
	}

	public static void register() {
		// Clears the static field so a new server start does not inherit the last player.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> groupPlayer = null);
	}

	public static void runBegins() {
		groupPlayer = null;
	}

	/** Whether the phantom became the Night Rider. */
	public static boolean spawned(ServerLevel level, ServerPlayer player, Phantom phantom) {
		var cfg = SkyblockConfig.get();
		if (!cfg.bossesEnabled) return false;
		if (player instanceof FakePlayer) return false;
		var server = level.getServer();
		boolean first = !player.getUUID().equals(groupPlayer);
		// Recorded before the other checks, so a phantom that fails them still counts as this
		// player's first.
		groupPlayer = player.getUUID();
		if (!first || !SkyblockState.isSkyblock(server)) return false;
		var def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
		if (def == null) return false;
		int days = cfg.nightRiderInsomniaDays;
		// TIME_SINCE_REST is counted in ticks, the same unit as Rules.due.
		long sinceRest = player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
		if (!Rules.due(sinceRest, days, Bosses.rolls(server, ID))
		    || EncounterKit.alive(server, ID)) return false;
		String holder = Threat.holder(server).orElse(null);
		if (!BossRules.mayRise(holder, def.ownEvent())) {
			EncounterKit.waited(server, ID, holder);
			return false;
		}
		// Cleared once the holder allows a rise, even if the valley check below then stops it.
		EncounterKit.notWaiting(ID);
		if (Outside.valley(server)) return false;
		BossRise.raise(level, def, phantom);
		// True only if raise tagged the phantom with this boss id.
		return Bosses.of(phantom).filter(ID::equals).isPresent();
	}
}
