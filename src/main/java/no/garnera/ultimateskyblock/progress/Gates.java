package no.garnera.ultimateskyblock.progress;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.team.TeamState;

/**
 * Gate cues: once per tier, a signal and a timeline note when enough of the tier's gates remain open.
 */
public final class Gates {
	private Gates() {
	}

	/// True while at least two of the tier's gates are still not done.
	public static boolean cueWanted(int gates, int done) {
		// With 5 gates and 3 done the cue is wanted; with 4 done it is not. A tier with fewer than
		// two gates never cues.
		return gates - done >= 2;
	}

	/// Emits the gate cue once per tier at the island (or world spawn). False when gates are
	/// disabled, the cue is not wanted, or it was already sent.
	public static boolean announce(MinecraftServer server, int tier) {
		if (!SkyblockConfig.get().gatesEnabled) return false;
		TeamState team = TeamState.get(server);
		int gates = Progress.gateCount(tier);
		int done = Progress.gatesDone(team, tier);
		// addDistinct runs only when the cue is wanted and records the tier, so a later call for
		// that tier returns false before emitting again.
		if (!cueWanted(gates, done) || !team.addDistinct("gates_cued", String.valueOf(tier))) return false;
		var at = no.garnera.ultimateskyblock.world.SkyblockState.get(server).island();
		// Falls back to the overworld respawn position when no island is recorded.
		no.garnera.ultimateskyblock.place.Signals.emit(server.overworld(), at == null ? server.overworld().getRespawnData().pos() : at, no.garnera.ultimateskyblock.place.Signals.Tier.NOTABLE, no.garnera.ultimateskyblock.place.Signals.cue("gate.open"));
		Timeline.note(server, "gates_open", String.valueOf(tier), null);
		return true;
	}
}
