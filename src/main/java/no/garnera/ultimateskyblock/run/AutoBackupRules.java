package no.garnera.ultimateskyblock.run;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The pure half of the automatic backup: when the interval timer runs, whether opening a world takes one, and which
 * zips the rolling prune keeps. Held apart from the world and the I/O.
 */
public final class AutoBackupRules {

	/** Every automatic zip carries this, so the prune and the listing can tell it from a manual one. */
	public static final String PREFIX = "auto-";

	/** Suffix of a zip still being written; it only gets its final name once complete. */
	public static final String PART = ".part";

	/** How often {@link AutoBackups} asks whether the timer is due, in ticks. */
	public static final int CHECK_TICKS = 100;

	private AutoBackupRules() {
	}

	/** Why the timer did, or did not, begin a backup. */
	public enum Verdict {
		RUN, OFF, NOT_SKYBLOCK, BUSY, STOPPING, NOT_YET, NOBODY_ONLINE, FIGHT
	}

	/**
	 * What the interval timer decides, rule by rule and in order.
	 *
	 * @param enabled       {@code autoBackupEnabled}
	 * @param skyblock      this is this mod's world
	 * @param busy          a backup is copying right now, by hand or by this
	 * @param stopping      the server is shutting down
	 * @param sinceTicks    ticks since the last attempt
	 * @param intervalTicks the configured wait
	 * @param players       players connected
	 * @param fight         a boss lives or a threat is held: the backup waits without being counted as attempted
	 */
	public static Verdict timer(boolean enabled, boolean skyblock, boolean busy, boolean stopping, long sinceTicks,
			long intervalTicks, int players, boolean fight) {
		// The order is the priority: the first rule that holds names the verdict, so a disabled
		// timer reports OFF even while a copy runs.
		if (!enabled) return Verdict.OFF;
		if (!skyblock) return Verdict.NOT_SKYBLOCK;
		if (stopping) return Verdict.STOPPING;
		if (busy) return Verdict.BUSY;
		// Checked before the player count and the fight, so an empty or embattled server still
		// waits out the full interval first.
		if (sinceTicks < intervalTicks) return Verdict.NOT_YET;
		if (players <= 0) return Verdict.NOBODY_ONLINE;
		// FIGHT returns without a dump, and the attempt time is only reset when a dump starts, so
		// the backup is retried on the next check.
		return fight ? Verdict.FIGHT : Verdict.RUN;
	}

	/** Whether opening a world takes a backup: enabled, a skyblock world, and no copy already running. */
	public static boolean onOpen(boolean enabled, boolean skyblock, boolean busy) {
		return enabled && skyblock && !busy;
	}

	/** Whether the world changed since the last dump; an unknown previous fingerprint always counts as changed. */
	public static boolean changed(long before, long after) {
		// Long.MIN_VALUE marks "no fingerprint yet"; a real scan that happened to produce it would
		// still count as changed.
		return before == Long.MIN_VALUE || before != after;
	}

	public static boolean isAuto(String name) {
		// Both tests are needed: a ".part" file with the prefix must not be pruned as a finished
		// zip.
		return name.startsWith(PREFIX) && name.endsWith(".zip");
	}

	public static boolean isManual(String name) {
		// Any zip without the prefix is manual, so renaming an automatic zip hands it to the
		// manual prune.
		return name.endsWith(".zip") && !name.startsWith(PREFIX);
	}

	public static boolean isPart(String name) {
		return name.endsWith(PART);
	}

	public static String name(String worldName, String stamp) {
		return PREFIX + worldName + "-" + stamp + ".zip";
	}

	/** A backup, measured: its name, its modification time, and its size. */
	public record Zip(String name, long modified, long bytes) {
	}

	/**
	 * Which automatic zips leave. Retention counts first and size second, and it always keeps at least the newest
	 * automatic zip.
	 *
	 * @param zips     every zip in the folder
	 * @param keep     how many automatic zips to keep, the newest first
	 * @param maxBytes the ceiling on what they cost together
	 * @return the names that may be deleted
	 */
	public static List<String> prune(List<Zip> zips, int keep, long maxBytes) {
		List<Zip> autos = new ArrayList<>(zips.stream()
				.filter(z -> isAuto(z.name()))
				// Two zips can share a modification time on a coarse file system: the name decides.
				.sorted(Comparator.comparingLong(Zip::modified).reversed()
						.thenComparing(Zip::name, Comparator.reverseOrder()))
				.toList());
		List<String> out = new ArrayList<>();
		while (autos.size() > Math.max(1, keep)) out.add(autos.removeLast().name());
		long total = autos.stream().mapToLong(Zip::bytes).sum();
		// The size cap never removes the last zip, even if that one alone exceeds maxBytes.
		while (autos.size() > 1 && total > maxBytes) {
			Zip oldest = autos.removeLast();
			total -= oldest.bytes();
			out.add(oldest.name());
		}
		return out;
	}

	/** Whether a zip of {@code estimated} bytes fits in {@code free} bytes with 256 MiB left over. */
	public static boolean roomFor(long free, long estimated) {
		// 256L << 20 is 268,435,456 bytes; for a 1 GiB estimate the store needs at least 1.25 GiB
		// usable.
		return free >= estimated + (256L << 20);
	}
}
