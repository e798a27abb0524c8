package no.garnera.ultimateskyblock.trader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * Renders a 128 by 128 outline map around a centre, marking which cells have a
 * biome that draws as water on map outlines.
 *
 * Built incrementally, a number of cells per step. Cells near loaded chunks are
 * read on the calling thread; cells with no loaded chunk nearby are batched and
 * read on a background thread through an uncached biome resolver.
 */
public final class MapPreview {
	public static final int SIZE = 128;

	private final ServerLevel level;
	private final int scale;
	private final int startX;
	private final int startZ;
	private final int seaLevel;
	/** True where the cell's biome draws as water on map outlines. */
	private final boolean[] watery = new boolean[SIZE * SIZE];

	private int row;
	private int column;

	/** First cell of the slowest timed slice of the last step, and its duration. */
	private int slowCell = -1;
	private long slowNanos;
	/** Whether the slowest slice had only loaded chunks. */
	private boolean slowLoaded = true;

	private final BiomeManager uncached;
	/** Cells queued before a batch is handed to the background thread. */
	private static final int BATCH = 512;

	public MapPreview(ServerLevel level, int centerX, int centerZ, byte zoom) {
		this.level = level;
		this.scale = 1 << zoom;
		// Integer division truncates toward zero, so negative centres round up; with zoom 0 and
		// centre x -1, startX is 0 - 64 = -64.
		this.startX = centerX / scale - SIZE / 2;
		this.startZ = centerZ / scale - SIZE / 2;
		this.seaLevel = level.getSeaLevel();
		this.uncached = level.getBiomeManager().withDifferentSource(level.uncachedBiomeResolver());
		// Frozen keys, so the set can be read off the server thread.
		Set<ResourceKey<Biome>> keys = new HashSet<>();
		level.registryAccess().lookupOrThrow(Registries.BIOME)
				.get(BiomeTags.WATER_ON_MAP_OUTLINES)
				.ifPresent(set -> set.forEach(biome -> biome.unwrapKey().ifPresent(keys::add)));
		// Set.copyOf gives an immutable set the background lambda can read without sharing the
		// registry.
		this.water = Set.copyOf(keys);
	}

	private final Set<ResourceKey<Biome>> water;

	/**
	 * Cells waiting to be read on the background thread, and the batch currently
	 * being read there.
	 */
	private final int[] pending = new int[BATCH];
	private int pendingCount;
	private @Nullable Future<boolean[]> flight;
	private int @Nullable [] flightCells;
	/** Set once a background read is rejected or fails; from then on all cells are read here. */
	private boolean asyncOff;
	/** Consecutive cells usually fall in one chunk, so the last answer is remembered. */
	private long lastChunkKey = Long.MIN_VALUE;
	private boolean lastAlone;
	/**
	 * Whether none of the three-by-three chunks around this position is loaded.
	 */
	private boolean alone(BlockPos pos) {
		int centerX = pos.getX() >> 4;
		int centerZ = pos.getZ() >> 4;
		long key = ChunkPosKey.of(centerX, centerZ);
		// Only the chunk of the cell is compared, and the answer for its neighbours is reused
		// until the cell moves to another chunk.
		if (key == lastChunkKey) return lastAlone;
		boolean alone = true;
		for (int dx = -1; dx <= 1 && alone; dx++) {
			for (int dz = -1; dz <= 1 && alone; dz++) {
				alone = !level.hasChunk(centerX + dx, centerZ + dz);
			}
		}
		lastChunkKey = key;
		lastAlone = alone;
		return alone;
	}

	/** Packs chunk coordinates into one long. */
	private static final class ChunkPosKey {
		static long of(int x, int z) {
			// The mask keeps a negative z from sign-extending over the x half; x = 1, z = -1 gives
			// 0x00000001FFFFFFFF.
			return ((long) x << 32) ^ (z & 0xffffffffL);
		}
	}

	private static @Nullable ExecutorService executor;

	private static synchronized ExecutorService executor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(run -> {
				Thread thread = new Thread(run, "voidhome-map-preview");
				thread.setDaemon(true);
				return thread;
			});
		}
		return executor;
	}

	/**
	 * Stops the background thread without waiting for reads in flight.
	 */
	public static synchronized void shutdown() {
		if (executor != null) {
			// Running reads are interrupted rather than awaited; a later executor() call starts a
			// fresh thread.
			executor.shutdownNow();
			executor = null;
		}
	}

	/** Whether a batch is being read on the background thread. */
	public boolean waiting() {
		return flight != null;
	}

	/** Cancels the batch in flight, if any. */
	public void cancel() {
		if (flight != null) {
			// The cells of the cancelled batch stay in flightCells but are no longer collected, so
			// step cannot finish them.
			flight.cancel(true);
			flight = null;
		}
	}

	/**
	 * Hands the pending cells to the background thread. Returns false when a
	 * batch is still in flight, so the pending cells stay queued.
	 */
	private boolean submit() {
		if (pendingCount == 0) return true;
		if (flight != null) return false;
		// The copy lets pending be refilled while the background thread reads this batch.
		int[] cells = Arrays.copyOf(pending, pendingCount);
		pendingCount = 0;
		// Fields are copied to locals so the task never reads this instance off the calling
		// thread.
		BiomeManager manager = uncached;
		int sx = startX;
		int sz = startZ;
		int sc = scale;
		int sea = seaLevel;
		Set<ResourceKey<Biome>> waterKeys = water;
		flightCells = cells;
		try {
			flight = executor().submit(() -> {
				boolean[] out = new boolean[cells.length];
				BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
				for (int i = 0; i < cells.length; i++) {
					// Cells are indexed row * SIZE + column, so cell 130 is column 2 of row 1.
					at.set((sx + cells[i] % SIZE) * sc, sea, (sz + cells[i] / SIZE) * sc);
					out[i] = manager.getBiome(at).unwrapKey().map(waterKeys::contains).orElse(false);
				}
				return out;
			});
		} catch (RejectedExecutionException e) {
			// The executor refused the work, so the cells are read here instead.
			flight = null;
			// The fallback only covers the rejected batch; asyncOff sends every later cell to the
			// loaded path in step.
			readHere(cells);
			asyncOff = true;
		}
		return true;
	}

	/**
	 * Folds in a finished batch. Never waits for one that is still running.
	 */
	private void collect() {
		Future<boolean[]> done = flight;
		int[] cells = flightCells;
		// isDone keeps collect from blocking the caller; an unfinished batch is tried again on the
		// next step.
		if (done == null || cells == null || !done.isDone()) return;
		flight = null;
		flightCells = null;
		try {
			boolean[] answer = done.get();
			for (int i = 0; i < cells.length; i++) watery[cells[i]] = answer[i];
		} catch (InterruptedException e) {
			// Keep the interrupt and the batch for a later attempt.
			Thread.currentThread().interrupt();
			// Restoring flight keeps the batch so it is neither lost nor read twice.
			flight = done;
			flightCells = cells;
		} catch (CancellationException e) {
			asyncOff = true;
			readHere(cells);
		} catch (ExecutionException e) {
			// The background read failed; read these cells here and stop using it.
			asyncOff = true;
			readHere(cells);
		}
	}

	/** Reads the given cells on the calling thread. */
	private void readHere(int[] cells) {
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int cell : cells) {
			at.set((startX + cell % SIZE) * scale, seaLevel, (startZ + cell / SIZE) * scale);
			watery[cell] = level.getBiome(at).is(BiomeTags.WATER_ON_MAP_OUTLINES);
		}
	}

	/**
	 * Renders for at most budgetNanos, and reports whether every cell has been
	 * read. The clock is read once every CLOCK_EVERY cells, and after any cell
	 * whose chunk was not loaded; the slowest of those slices is remembered.
	 */
	static final int CLOCK_EVERY = 8;

	public boolean step(long budgetNanos) {
		long end = System.nanoTime() + budgetNanos;
		// Equals the time just read, so the first slice is measured from the start of the step.
		long batchStart = end - budgetNanos;
		slowCell = -1;
		slowNanos = 0;
		int batchCell = row * SIZE + column;
		boolean batchLoaded = true;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		collect();
		while (row < SIZE) {
			pos.set((startX + column) * scale, seaLevel, (startZ + row) * scale);
			boolean cold = false;
			if (asyncOff || !alone(pos)) {
				cold = !level.hasChunkAt(pos);
				batchLoaded &= !cold;
				watery[row * SIZE + column] = level.getBiome(pos).is(BiomeTags.WATER_ON_MAP_OUTLINES);
			} else {
				// No chunk around this cell is loaded, so it is queued for the
				// background thread instead of being read here.
				if (pendingCount == BATCH && !submit()) break;
				pending[pendingCount++] = row * SIZE + column;
			}
			if (++column >= SIZE) {
				column = 0;
				row++;
			}
			// Clock is read every CLOCK_EVERY columns and after every cell whose own chunk is not
			// loaded, since those reads can be slow.
			if (!cold && column % CLOCK_EVERY != 0) continue;
			long now = System.nanoTime();
			if (now - batchStart > slowNanos) {
				slowNanos = now - batchStart;
				// The slice just timed started at this cell.
				slowCell = batchCell;
				slowLoaded = batchLoaded;
			}
			batchStart = now;
			batchCell = row * SIZE + column;
			batchLoaded = true;
			if (now >= end) break;
		}
		// A partly filled batch is submitted rather than held back.
		if (row >= SIZE || pendingCount > 0) submit();
		collect();
		// Done only when every cell is read and none are still in flight.
		return row >= SIZE && pendingCount == 0 && flight == null;
	}

	/** Where the slowest measured slice started, or -1 before the first has run. */
	public int slowCell() {
		return slowCell;
	}

	/** The slowest slice in nanoseconds, or 0 before one has been taken. */
	public long slowNanos() {
		return slowNanos;
	}

	/** Whether the slowest slice had only loaded chunks. */
	public boolean slowLoaded() {
		return slowLoaded;
	}

	/** The finished image. Only valid once step has returned true. */
	public byte[] colours() {
		return colours(watery);
	}

	public static byte[] colours(boolean[] watery) {
		byte[] out = new byte[SIZE * SIZE];
		// The outer ring of the image is left as 0, since edge cells lack all eight neighbours.
		for (int i = 1; i < SIZE - 1; i++) {
			for (int j = 1; j < SIZE - 1; j++) {
				int count = 0;
				for (int di = -1; di < 2; di++) {
					for (int dj = -1; dj < 2; dj++) {
						if ((di != 0 || dj != 0) && watery(watery, i + di, j + dj)) count++;
					}
				}

				MapColor.Brightness brightness = MapColor.Brightness.LOWEST;
				MapColor colour = MapColor.NONE;

				if (watery(watery, i, j)) {
					colour = MapColor.COLOR_ORANGE;
					// Fully surrounded water cells in even columns get banded shading; in odd
					// columns they stay blank.
					if (count > 7 && j % 2 == 0) {
						switch ((i + (int) (Mth.sin(j + 0.0F) * 7.0F)) / 8 % 5) {
							case 0, 4 -> brightness = MapColor.Brightness.LOW;
							case 1, 3 -> brightness = MapColor.Brightness.NORMAL;
							case 2 -> brightness = MapColor.Brightness.HIGH;
						}
					} else if (count > 7) {
						colour = MapColor.NONE;
					} else if (count > 5) {
						brightness = MapColor.Brightness.NORMAL;
					} else if (count > 3) {
						brightness = MapColor.Brightness.LOW;
					} else if (count > 1) {
						brightness = MapColor.Brightness.LOW;
					}
				} else if (count > 0) {
					colour = MapColor.COLOR_BROWN;
					brightness = count > 3 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOWEST;
				}

				// Index is i + j * SIZE, with i as column, matching watery(column, row).
				if (colour != MapColor.NONE) out[i + j * SIZE] = colour.getPackedId(brightness);
			}
		}
		return out;
	}

	private static boolean watery(boolean[] watery, int column, int row) {
		return watery[row * SIZE + column];
	}
}
