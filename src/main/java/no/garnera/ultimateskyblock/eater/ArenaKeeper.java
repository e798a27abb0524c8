package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps {@link ArenaRules} scans alive between ticks, bounded in number and
 * age, and hands out a shared per-tick read budget.
 */
final class ArenaKeeper {
	/** Reads all scans may spend in one tick. */
	static final int READS_PER_TICK = 4096;
	/** The most reads one call may spend. */
	static final int READS_PER_CALL = 1024;
	/** Drop a scan nobody has asked for in this many ticks. */
	static final long STALE_TICKS = 40L;
	/** Drop a scan this many ticks after it started, so it re-walks
	 * current geometry. */
	static final long MAX_AGE_TICKS = 200L;
	/** At most this many scans are kept; the oldest gives way. */
	static final int MAX_KEPT = 16;

	/** What a scan is for: dimension, standing block and crew size. */
	record Key(String dimension, long pos, int crew) {}

	/** One kept scan, with when it started and was last asked for. */
	static final class Kept {
		final ArenaRules.Scan scan;
		final long started;
		long touched;

		Kept(ArenaRules.Scan scan, long now) {
			this.scan = scan;
			this.started = now;
			this.touched = now;
		}

		/** Game tick the scan began. */
		long started() { return started; }
	}

	private final Map<Key, Kept> kept = new LinkedHashMap<>();
	private long tick = Long.MIN_VALUE;
	private int reads;

	/** The kept scan for this key, started if there wasn't one. Stale or
	 * too old entries are replaced by a fresh scan. */
	Kept get(Key key, long now, java.util.function.Supplier<ArenaRules.Scan> make) {
		// Entries touched in the future are dropped too, which covers game time having gone
		// backwards.
		kept.values().removeIf(k -> now - k.touched > STALE_TICKS || now < k.touched);
		Kept found = kept.get(key);
		// A scan still in use is restarted after MAX_AGE_TICKS, so it never reports geometry that
		// is too old.
		if (found != null && now - found.started > MAX_AGE_TICKS) {
			kept.remove(key);
			found = null;
		}
		if (found == null) {
			// At the cap a new scan displaces the oldest one.
			if (kept.size() >= MAX_KEPT) {
				Key oldest = null;
				for (java.util.Map.Entry<Key, Kept> e : kept.entrySet())
					if (oldest == null || e.getValue().started < kept.get(oldest).started)
						oldest = e.getKey();
				kept.remove(oldest);
			}
			found = new Kept(make.get(), now);
			kept.put(key, found);
		}
		found.touched = now;
		return found;
	}

	/** Drop a scan whose verdict has been used; the next ask starts fresh. */
	void drop(Key key) {
		kept.remove(key);
	}

	/** How many scans are kept. */
	int size() { return kept.size(); }

	/** When the kept scan for this key began, or {@code -1} if there is none. */
	long startedOf(Key key) {
		Kept found = kept.get(key);
		return found == null ? -1 : found.started;
	}

	/** Forget everything. */
	void clear() {
		kept.clear();
		tick = Long.MIN_VALUE;
		reads = 0;
	}

	/** Reads still available this tick. */
	int remaining(long now) {
		if (now != tick) {
			tick = now;
			reads = 0;
		}
		// One call gets at most READS_PER_CALL reads. With 3500 reads already spent this tick, the
		// next call gets 596.
		return Math.max(0, Math.min(READS_PER_CALL, READS_PER_TICK - reads));
	}

	/** Charge {@code n} reads to this tick's shared budget. */
	void spend(int n) {
		// The budget is reset by remaining on a new tick, so spend must follow a remaining call
		// made in the same tick.
		reads += n;
	}
}
