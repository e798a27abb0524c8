package no.garnera.ultimateskyblock.trader;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Pure timing for resident housekeeping: identity, restock, rare visits, sleep and moving back in. */
public final class ResidentRules {

	private ResidentRules() {}

	public enum Step { NONE, WAIT, MOVE_IN }

	public static final long DAY = 24_000L;

	/** Which persona a living entity is: the docked visitor by its uuid, otherwise the resident whose
	 * stored id matches; null when it is neither. */
	public static @Nullable Persona persona(
			UUID entity, @Nullable UUID docked,
			@Nullable Persona dockedPersona, Map<Persona, String> residents) {
		// The docked uuid is checked before residents, so a docked visitor is never reported as a
		// resident.
		if (docked != null && dockedPersona != null && docked.equals(entity)) return dockedPersona;
		String id = entity.toString();
		// Matching is on the uuid's string form, so stored ids must be written with UUID.toString.
		for (var home : residents.entrySet()) if (id.equals(home.getValue())) return home.getKey();
		return null;
	}

	/** The day a timestamp falls in. */
	public static long day(long clock) { return Math.floorDiv(clock, DAY); }

	/** Whether a stock pinned to a day needs restocking: any other day than the one it was stocked on. */
	public static boolean restockDue(long stockedDay, long clock) { return day(clock) != stockedDay; }

	/** A visitor's share of the visits: its weight over the total weight, capped at one, but never
	 * below one visit per window. */
	public static double visitShare(int weight, int totalWeight, int window) {
		// With no weight at all the share is a full one; a weight above the total is capped at
		// one.
		double drawn = totalWeight <= 0 ? 1 : Math.min(1, (double) weight / totalWeight);
		// A window of 8 guarantees at least 0.125 even for a visitor drawn at weight zero.
		return Math.max(drawn, 1.0 / Math.max(1, window));
	}

	/** How many days pass between rare visits, given the mean gap and stay in ticks and the visitor's
	 * share of the visits; at least one day. */
	public static int rareEveryDays(double meanGapTicks, double stayTicks, double share) {
		// A tiny floor on the share keeps a zero share from dividing by zero. Example: gap 36000
		// plus stay 12000 at share 0.5 gives 96000 ticks, which is 4 days.
		return (int) Math.max(1,
				Math.round((meanGapTicks + stayTicks) / Math.max(1e-9, share) / DAY));
	}

	/** Whether the rares are due: today has reached the day they were set for. */
	public static boolean raresDue(long rareDay, long today) { return today >= rareDay; }

	/** Whose board gets posted, drawn by weight: each special counts one, each pedlar the pedlar
	 * weight. Falls back to the first joined (or Tamsin) when nothing carries weight. */
	public static Persona poster(List<Persona> joined, int pedlarWeight, double roll) {
		int total = 0;
		for (var who : joined) total += who.special() ? 1 : Math.max(0, pedlarWeight);
		// An empty roster returns Tamsin; a non-empty one with no weight returns its first member.
		if (total <= 0) return joined.isEmpty() ? Persona.TAMSIN : joined.getFirst();
		// The roll is clamped below one so `at` stays under the total and the loop returns before
		// the fallback.
		double at = Math.max(0, Math.min(0.999999, roll)) * total;
		for (var who : joined) {
			at -= who.special() ? 1 : Math.max(0, pedlarWeight);
			if (at < 0) return who;
		}
		// Only reached by rounding, since `at` starts below the summed weights.
		return joined.getLast();
	}

	/** The time of day from which it counts as night. */
	public static final long NIGHT_FROM = 12_000L;
	/** How long a resident stays awake after being woken before it may sleep again. */
	public static final long WAKE_TICKS = 600L;

	/**
	 * floorMod keeps negative clocks in 0..23999, so night is still the second half of the day.
	 */
	public static boolean night(long clock) { return Math.floorMod(clock, DAY) >= NIGHT_FROM; }

	/** Whether a resident sleeps: it is night, nobody is trading, and it has been awake long enough. */
	public static boolean sleeps(long clock, boolean trading, long sinceWoken) {
		return night(clock) && !trading && sinceWoken >= WAKE_TICKS;
	}

	/** The day a killed resident may come back: the next day, or the one after when the crew killed it. */
	public static long backDay(long clock, boolean killedByCrew) {
		return day(clock) + (killedByCrew ? 2 : 1);
	}

	/** What to do about a housed resident whose stored entity is missing: move it back in once the
	 * area is loaded, it is not docked, its back day has come and a crew is near; otherwise wait.
	 * Nothing to do when it is not housed or its stored entity was found. */
	public static Step step(boolean housed, String stored, boolean areaLoaded,
			boolean storedFound, boolean crewNear, long today, long backDay, boolean docked) {
		// An empty stored id counts as missing even when storedFound is true.
		if (!housed || (!stored.isEmpty() && storedFound)) return Step.NONE;
		// All four conditions must hold together; any one failing keeps the resident waiting
		// rather than dropping it.
		return areaLoaded && !docked && today >= backDay && crewNear ? Step.MOVE_IN : Step.WAIT;
	}
}
