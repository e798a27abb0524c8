package no.garnera.ultimateskyblock.trader;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.place.Signals;

/** Emits signal cues; a failing cue is skipped and logged once instead of breaking the caller. */
public final class Cues {
	/**
	 * Shared for the whole process and never cleared, so each distinct defect is logged only once
	 * until restart.
	 */
	private static final Set<String> WARNED = new HashSet<>();

	private Cues() {
	}

	/** Emit a cue, never letting a defective cue break the caller. */
	public static void emit(ServerLevel level, BlockPos pos, String tier, String cue) {
		// An unknown tier name throws inside the runnable, so it is caught and reported like any
		// other failing cue.
		safely(tier + "/" + cue, () -> Signals.emit(level, pos, Signals.Tier.valueOf(tier), Signals.cue(cue)));
	}

	/** Run one cue; on failure warn exactly once for that defect and report it skipped. */
	static boolean safely(String what, Runnable emit) {
		try {
			emit.run();
			return true;
		} catch (RuntimeException e) {
			// Set.add returns false for a key already warned about, which suppresses repeat logs.
			if (WARNED.add(what)) {
				UltimateSkyblock.LOGGER.warn("Cue {} skipped: {}", what, e.toString());
			}
			return false;
		}
	}

	/** Distinct defects seen so far. */
	static int warned() {
		return WARNED.size();
	}
}
