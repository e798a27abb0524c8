package no.garnera.ultimateskyblock.run;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * Zips a world to disk, by command or for {@link AutoBackups}. Only sources allowed to restart may start one.
 */
public final class Backups {

	private static final int KEEP = 10;
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
			.withZone(ZoneId.systemDefault());
	/** One copy at a time, manual or scheduled. */
	private static final AtomicBoolean RUNNING = new AtomicBoolean();

	private Backups() {
	}

	/** Takes the shared copy slot; false if a copy is already running. */
	static boolean claim() {
		return RUNNING.compareAndSet(false, true);
	}

	/** Gives the copy slot back. */
	static void release() {
		RUNNING.set(false);
	}

	/** Whether a copy is running. */
	static boolean busy() {
		return RUNNING.get();
	}

	/**
	 * Copies the running world into a zip, asynchronously, and keeps the newest {@code KEEP} manual zips.
	 */
	public static int start(CommandSourceStack source) {
		MinecraftServer server = source.getServer();
		if (!Runs.mayRestart(source)) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.backup_denied"));
			return 0;
		}
		if (!claim()) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.backup_busy"));
			return 0;
		}

		// Flush to disk, then pause autosaving while the copy reads the files.
		server.saveEverything(true, true, true);
		boolean autoSave = server.isAutoSave();
		server.setAutoSave(false);

		Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		Path dir = Runs.dir().resolve("backups");
		// No "auto-" prefix, so isManual counts these and the automatic prune leaves them alone.
		Path zip = dir.resolve(world.getFileName() + "-" + STAMP.format(Instant.now()) + ".zip");
		source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.backup_started"), true);

		CompletableFuture.runAsync(() -> {
			try {
				pruneParts(dir);
				// A manual copy never aborts, even if the server begins to stop.
				zip(world, zip, () -> false);
				prune(dir, KEEP);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}, Util.ioPool()).whenComplete((ignored, err) -> {
			release();
			server.execute(() -> {
				server.setAutoSave(autoSave);
				if (err != null) {
					UltimateSkyblock.LOGGER.error("Backup failed", err);
					source.sendFailure(Component.translatable("message.ultimateskyblock.backup_failed"));
				} else {
					source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.backup_done", zip.getFileName().toString()), true);
				}
			});
		});
		return 1;
	}

	public static void zip(Path world, Path zip) throws IOException {
		zip(world, zip, () -> false);
	}

	/**
	 * Writes the level to a {@code .part} first and moves it to its final name only once complete. A stop aborts
	 * between files; a file that vanished before it could be read is skipped.
	 */
	public static void zip(Path world, Path zip, BooleanSupplier abort) throws IOException {
		Files.createDirectories(zip.getParent());
		Path temp = zip.resolveSibling(zip.getFileName() + AutoBackupRules.PART);
		boolean done = false;
		try (OutputStream out = Files.newOutputStream(temp);
			 ZipOutputStream zipOut = new ZipOutputStream(out);
			 Stream<Path> paths = Files.walk(world)) {
			for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				// Checked per file, so a stop waits for at most the file being written.
				if (abort.getAsBoolean()) throw new IOException("the backup was stopped");
				// The lock belongs to the running server.
				if (file.getFileName().toString().equals("session.lock")) continue;
				byte[] bytes = stableBytes(file);
				if (bytes == null) continue; // gone between the listing and the read
				// Entries sit under a folder named after the world and use '/' on every platform.
				zipOut.putNextEntry(new ZipEntry(world.getFileName() + "/" + world.relativize(file).toString().replace('\\', '/')));
				zipOut.write(bytes);
				zipOut.closeEntry();
			}
			done = true;
		} finally {
			// An interrupted or failed write deletes the part, so only complete zips ever get a
			// final name.
			if (!done) Files.deleteIfExists(temp);
		}
		// Without an option, move fails if the target already exists, as when two zips share one
		// stamp second.
		Files.move(temp, zip);
	}

	/**
	 * Reads a file whose size and modification time stay the same across the read, trying up to three times; after
	 * that the last read is used as it is. Null if the file is gone.
	 */
	static byte[] stableBytes(Path file) throws IOException {
		byte[] bytes = null;
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				long size = Files.size(file);
				long modified = Files.getLastModifiedTime(file).toMillis();
				bytes = Files.readAllBytes(file);
				// The length test also catches a read cut short while the file was truncated or
				// grown.
				if (Files.size(file) == size && Files.getLastModifiedTime(file).toMillis() == modified
						&& bytes.length == size) return bytes;
			} catch (NoSuchFileException gone) {
				return null;
			}
		}
		// After three unstable reads the last bytes are kept rather than leaving the file out.
		return bytes;
	}

	/** Deletes the parts a stopped or crashed dump left behind. */
	static void pruneParts(Path dir) throws IOException {
		// The folder exists only after a first zip; before that there is nothing to clear.
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> files = Files.list(dir)) {
			for (Path part : files.filter(f -> AutoBackupRules.isPart(f.getFileName().toString())).toList())
				Files.deleteIfExists(part);
		}
	}

	/**
	 * Keeps the newest {@code keep} manual zips and drops the rest. Automatic zips are pruned by
	 * {@link AutoBackups}.
	 */
	static void prune(Path dir, int keep) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			// A file whose time cannot be read sorts as 0, the oldest, and goes first.
			List<Path> zips = files.filter(f -> AutoBackupRules.isManual(f.getFileName().toString()))
					.sorted(Comparator.comparing((Path p) -> p.toFile().lastModified()).reversed())
					.toList();
			// min keeps the sublist inside bounds when there are fewer zips than keep.
			for (Path old : zips.subList(Math.min(keep, zips.size()), zips.size()))
				Files.deleteIfExists(old);
		}
	}
}
