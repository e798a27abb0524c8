package no.garnera.ultimateskyblock.run;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The scheduled zip: one when the world opens and one per configured interval, skipped when nothing changed, and
 * pruned by count and by size. It shares the copy lock with the manual backup.
 */
public final class AutoBackups {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
			.withZone(ZoneId.systemDefault());
	/** Folders left out of the fingerprint: changes there alone do not make a new backup. */
	private static final List<String> QUIET = List.of("playerdata", "stats", "advancements");
	/** Set once the server is told to stop: no new dump starts and a running one aborts. */
	private static volatile boolean stopping;
	/** When an attempt was last made: the interval is measured from here. */
	private static long lastAttempt;
	/** What an automatic dump left behind; unchanged means a copy would hold nothing new. Not persisted. */
	private static long fingerprint = Long.MIN_VALUE;
	/** How long the files must stand untouched before they are read. */
	static final long SETTLE_MILLIS = 300;
	/** The most a dump waits for files that will not sit still: past this it copies what it has. */
	static final long SETTLE_LIMIT_MILLIS = 5_000;

	private AutoBackups() {
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// A server started again in the same process must not inherit the stop flag or the
			// fingerprint from the last one.
			stopping = false;
			fingerprint = Long.MIN_VALUE;
			// Counts the interval from start, so the timer does not fire right after the open
			// backup.
			lastAttempt = server.getTickCount();
			SkyblockConfig cfg = SkyblockConfig.get();
			if (!AutoBackupRules.onOpen(cfg.autoBackupEnabled, SkyblockState.isSkyblock(server), Backups.busy())) return;
			begin(server, true);
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> stopping = true);
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Only every 100th tick runs the rules; with a 20 tick second that is every five
			// seconds.
			if (server.getTickCount() % AutoBackupRules.CHECK_TICKS != 0) return;
			check(server);
		});
	}

	/**
	 * The loop itself: the rules decide, a dump follows. Runs on the main thread; the zip goes to
	 * {@link Util#ioPool()}.
	 */
	static void check(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		AutoBackupRules.Verdict wants = AutoBackupRules.timer(cfg.autoBackupEnabled,
				SkyblockState.isSkyblock(server), Backups.busy(), stopping,
				server.getTickCount() - lastAttempt, (long) cfg.autoBackupIntervalMinutes * 60 * 20,
				server.getPlayerList().getPlayerCount(), fight(server));
		if (wants != AutoBackupRules.Verdict.RUN) return;
		begin(server, false);
	}

	/** A live boss or a held threat: the timer waits until the fight is over. */
	private static boolean fight(MinecraftServer server) {
		return !BossRise.live().isEmpty()
				|| Threat.holder(server).isPresent();
	}

	/** Where the automatic zips go, next to the manual ones. */
	public static Path dir() {
		return Runs.dir().resolve("backups");
	}

	private record Outcome(boolean made, long fingerprint) {
	}

	/**
	 * Takes one automatic zip of the world, flushed and under the shared lock.
	 *
	 * @param server the running world
	 * @param open   zip whatever is there; from the timer an unchanged world is skipped
	 * @return whether a dump was started
	 */
	public static boolean begin(MinecraftServer server, boolean open) {
		// The stop test comes first so a shutdown never takes the lock it would then have to give
		// back.
		if (stopping || !Backups.claim()) return false;
		SkyblockConfig cfg = SkyblockConfig.get();
		Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		Path dir = dir();
		Path zip = dir.resolve(AutoBackupRules.name(
				world.getFileName().toString(), STAMP.format(Instant.now())));
		int keep = cfg.autoBackupKeep;
		long maxBytes = (long) cfg.autoBackupMaxMegabytes * 1024 * 1024;
		// Read on the main thread, where the fingerprint is written, so the job compares against a
		// fixed value.
		long before = fingerprint;
		// Read before autosave is turned off, so the value restored afterwards is the player's own
		// setting.
		boolean autoSave = server.isAutoSave();
		// The flush runs on the main thread and is timed on its own; the zip below goes off it.
		try (Perf.Timer ignored = Perf.time("backup.flush")) {
			server.saveEverything(true, false, false);
		} catch (RuntimeException e) {
			// A failed flush refuses this backup instead of taking the server down.
			Backups.release();
			failed(server, e);
			return false;
		}
		// No autosave while the copy reads the files; restored once it ends.
		server.setAutoSave(false);
		// Set only once a dump starts, so a refused claim or a failed flush is retried at the next
		// check.
		lastAttempt = server.getTickCount();
		CompletableFuture.supplyAsync(() -> {
			try {
				return job(world, dir, zip, keep, maxBytes, open, before);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, Util.ioPool()).whenComplete((outcome, error) -> {
			// Released on the pool thread before the main-thread work, so the lock frees even if
			// the server no longer runs queued tasks.
			Backups.release();
			server.execute(() -> {
				// Once the server is stopping, autosave stays off and failures go unreported.
				if (!stopping) server.setAutoSave(autoSave);
				if (error != null) {
					if (!stopping) failed(server, error);
				} else if (outcome.made()) {
					// Only a made zip moves the fingerprint; a skipped or failed one leaves the
					// last real dump as the reference.
					fingerprint = outcome.fingerprint();
				}
			});
		});
		return true;
	}

	/** The wait, the write and the prune, off the main thread. */
	private static Outcome job(Path world, Path dir, Path zip, int keep, long maxBytes, boolean open,
			long before) throws IOException {
		// Leftover parts go before the new write, which uses a part of its own.
		Backups.pruneParts(dir);
		settle(world);
		long[] scan = scan(world);
		// The open backup skips this test and always writes a zip.
		if (!open && !AutoBackupRules.changed(before, scan[0])) return new Outcome(false, before);
		Files.createDirectories(dir);
		// Created first because a file store can only be asked for a path that exists.
		long room = Files.getFileStore(dir).getUsableSpace();
		if (!AutoBackupRules.roomFor(room, scan[1]))
			throw new IOException("not enough free disk space for a backup of " + (scan[1] / (1024 * 1024)) + " MB");
		Backups.zip(world, zip, () -> stopping);
		pruneAuto(dir, keep, maxBytes);
		return new Outcome(true, scan[0]);
	}

	/**
	 * Waits for the world's files to stay unchanged for {@link #SETTLE_MILLIS} before {@link Backups#zip} reads them,
	 * at most {@link #SETTLE_LIMIT_MILLIS}.
	 */
	static void settle(Path world) throws IOException {
		long start = System.nanoTime();
		long[] last = scan(world);
		long since = System.nanoTime();
		// Ends on whichever comes first: a stop, five seconds in all, or 300 ms without a change;
		// in every case the copy then goes ahead.
		while (!stopping
				&& (System.nanoTime() - start) / 1_000_000 < SETTLE_LIMIT_MILLIS
				&& (System.nanoTime() - since) / 1_000_000 < SETTLE_MILLIS) {
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("the backup was stopped", e);
			}
			long[] now = scan(world);
			// Any change restarts the quiet period, but not the overall limit.
			if (now[0] != last[0] || now[1] != last[1]) {
				last = now;
				since = System.nanoTime();
			}
		}
	}

	/** {@code [fingerprint, bytes]}: what the world holds, measured by the same walk the copy will take. */
	static long[] scan(Path world) throws IOException {
		long print = 17L;
		long bytes = 0;
		// Names, sizes and modification times all go into the fingerprint.
		try (Stream<Path> paths = Files.walk(world)) {
			// Files.walk gives a stream; the method reference casts it to Iterable so checked
			// IOExceptions can leave the loop.
			for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				long size;
				long modified;
				try {
					size = Files.size(file);
					modified = Files.getLastModifiedTime(file).toMillis();
				} catch (NoSuchFileException gone) {
					// Deleted during the walk.
					continue;
				}
				bytes += size;
				// The lock, the level files and the quiet folders count toward the size but not the fingerprint.
				String relative = world.relativize(file).toString().replace('\\', '/');
				if (relative.equals("session.lock") || relative.equals("level.dat")
						|| relative.equals("level.dat_old") || QUIET.stream().anyMatch(q -> relative.startsWith(q + "/"))) continue;
				// An order-dependent hash: it relies on the walk visiting files in the same order
				// each time, or an unchanged world can read as changed.
				print = print * 31 + relative.hashCode();
				print = print * 31 + size;
				print = print * 31 + modified;
			}
		}
		return new long[]{print, bytes};
	}

	/** Deletes the automatic zips that {@link AutoBackupRules#prune} lets go. */
	static void pruneAuto(Path dir, int keep, long maxBytes) throws IOException {
		List<AutoBackupRules.Zip> zips = new ArrayList<>();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path file : (Iterable<Path>) files
					.filter(f -> AutoBackupRules.isAuto(f.getFileName().toString()))::iterator) {
				zips.add(new AutoBackupRules.Zip(file.getFileName().toString(),
						Files.getLastModifiedTime(file).toMillis(), Files.size(file)));
			}
		}
		// Delete failures of a file already gone are ignored; other IO errors fail the job after
		// the zip is written.
		for (String name : AutoBackupRules.prune(zips, keep, maxBytes))
			Files.deleteIfExists(dir.resolve(name));
	}

	private static void failed(MinecraftServer server, Throwable error) {
		UltimateSkyblock.LOGGER.error("Automatic backup failed", error);
		for (ServerPlayer player : server.getPlayerList().getPlayers())
			if (Runs.mayRestart(player.createCommandSourceStack()))
				Overlay.sendQueued(player, Component.translatable("auto.ultimateskyblock.backup.failed"));
	}

	/** Forgets the last fingerprint, the last attempt and the stop flag. */
	public static void reset() {
		fingerprint = Long.MIN_VALUE;
		lastAttempt = 0;
		stopping = false;
	}
}
