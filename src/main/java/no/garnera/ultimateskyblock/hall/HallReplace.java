package no.garnera.ultimateskyblock.hall;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.core.WorldAge;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.VisitorsData;

import org.jspecify.annotations.Nullable;

/**
 * Re-places the Hall's rooms from their new build files, one template at a time and layer by layer on the work queue. What each cell gets is decided by {@link ReplaceRules}.
 */
public final class HallReplace {
	/**
	 * Upgrade step key; its recorded outcome is read back by gate, where "fail" keeps the gate in
	 * the failed state.
	 */
	public static final String STEP = "vis.hall_replace";

	static final String LABEL = "hall.replace";
	/** Cost passed to the work queue for every submitted job. */
	private static final int JOB_COST = 600;
	private static final int FLAGS = 2;   // client update only, no neighbour updates
	/**
	 * Legacy sizes by file name, kept for the life of the class; an unreadable or missing file is
	 * cached as an empty array, so it is never read again.
	 */
	private static final Map<String, int[]> LEGACY_SIZES = new ConcurrentHashMap<>();

	/**
	 * One template's pass. Its layer jobs run on the work queue and share these counters; the
	 * template is recorded only when complete is set, finished equals queued and nothing aborted.
	 */
	private static final class Job {
		final MinecraftServer server;
		final String template;
		int queued, finished;       // layers handed to the work queue / finished
		boolean complete;           // all layers of the pass have been queued
		boolean aborted;            // a refusal or failure: the pass is not recorded
		int written, kept;          // counts reported to telemetry
		Job(MinecraftServer server, String template) { this.server = server; this.template = template; }
	}

	/**
	 * Only the job stored here may chain to the next template; a finished job that has been
	 * replaced ends without starting another.
	 */
	@Nullable private static Job job;   // the replacement in flight
	/** The server whose pass failed; passes on it fail until a reset or a new server. */
	@Nullable private static MinecraftServer failedOn;
	/** Test seam: the next layer to run fails once. */
	private static boolean failNextLayer;

	/** Cells of every template in order, rebuilt when the restored set, site or facing changes. */
	@Nullable private static Layers layers;

	/** Test seam: fail the next layer write. */
	static void failNextLayer() { failNextLayer = true; }

	private HallReplace() {}

	/** Installs the gate with HallRepair. */
	public static void register() { HallRepair.gate(HallReplace::gate); }

	/** Reads the Hall state without writing and asks ReplaceRules whether the gate is open for the key. */
	static boolean gate(MinecraftServer server, String key) {
		HallStateData d = HallState.peek(server).data();
		// Only a placed Hall on a world made before 4.1.0 counts as born before that version.
		boolean placedBefore41 = d.placed() && WorldAge.bornBefore(server, "4.1.0");
		boolean failed = failed(server) || "fail".equals(Upgrades.outcome(STEP));
		// The replaced set is copied, so the rules see a fixed snapshot rather than the live state
		// list.
		return ReplaceRules.gateOpen(placedBefore41, d.run().look(), failed, key, Set.copyOf(d.run().replaced()));
	}

	/** Runs one pass; once everything is replaced, warms HallRepair. */
	public static Upgrades.Result step(MinecraftServer server) {
		try {
			Upgrades.Result r = pass(server);
			if (r == Upgrades.Result.DONE) HallRepair.warm(server);
			return r;
		} catch (RuntimeException e) {
			fail(server, e);
			return Upgrades.Result.FAIL;
		}
	}

	private static void fail(MinecraftServer server, RuntimeException e) {
		UltimateSkyblock.LOGGER.error("The Hall's re-placement failed; it is tried again at the next start", e);
		failedOn = server;   // further passes on this server fail
		job = null; layers = null;   // drop any half-built state
	}

	/** Whether this server's pass has failed. */
	static boolean failed(MinecraftServer server) { return failedOn == server; }

	private static Upgrades.Result pass(MinecraftServer server) {
		if (failed(server)) { job = null; layers = null;
			return Upgrades.Result.FAIL; }   // a failed server is not retried
		HallStateData d = HallState.peek(server).data();   // read only
		if (!d.placed() || d.newer() || server.overworld() == null) return Upgrades.Result.DONE;
		// Example: a stored look of 0 is treated as 40, while 38 stays 38.
		int look = d.run().look() == HallRun.LOOK_UNKNOWN ? HallRun.LOOK_40 : d.run().look();   // an unset look counts as 40
		if (!ReplaceRules.needed(true, look)) return Upgrades.Result.DONE;
		// A finished job of this server is cleared here, so a pass whose chain did not start
		// anything can begin afresh.
		if (job != null && job.server == server) {
			// While layers are still queued or running, the step only waits; the last layer
			// records the template and chains to the next one.
			if (!job.complete || job.finished < job.queued) return Upgrades.Result.WAIT;   // the running job starts the next template itself
			job = null;
		} else {
			job = null;   // a job of another server is dropped
		}
		// the first template not yet recorded as replaced
		String next = ReplaceRules.next(ReplaceRules.order(), Set.copyOf(d.run().replaced()));
		// No template is left, so the cached layers are released and the ledgers refreshed before
		// the step reports done.
		if (next == null) { layers = null;
			Hall.refreshLedgers(server); return Upgrades.Result.DONE; }   // all templates replaced
		begin(server, d, next);
		return Upgrades.Result.WAIT;
	}

	/** Whether HallRepair is still mending the template (or, for the shell, the hearth). */
	private static boolean mendInFlight(String template) {
		return HallRepair.mending(template) || "shell".equals(template) && HallRepair.mending("hearth");
	}

	/** Queues the reads and folds of every template when the cached layers are stale, then the preparation of this template. A refused submit drops the pass. */
	private static void begin(MinecraftServer server, HallStateData d, String template) {
		ServerLevel level = server.overworld();
		// Nothing is queued while the ground under the floor is unloaded or HallRepair is still
		// mending; the next step tries again.
		if (!ReplaceRules.mayStart(loaded(level, d, template), mendInFlight(template))) return;
		Job started = new Job(server, template);
		job = started;
		// rebuilt when the server, restored set, site or facing has changed
		Set<String> mended = Set.copyOf(d.restored());
		Layers l = layers;
		// The cached layers are reused across templates only while every input they were folded
		// from is unchanged.
		if (l == null || l.server != server || !l.mended.equals(mended)
				|| !l.site.equals(d.site()) || l.facing != d.facing()) {
			Layers built = new Layers(server, mended, d.site(), d.facing());
			layers = built;
			List<String> order = ReplaceRules.order();
			// Every template is folded, not only this one, because cell ownership depends on the
			// later templates in the order.
			for (int i = 0; i < order.size(); i++) {
				int idx = i;
				String id = order.get(i);
				// each template's new file, legacy file, then its fold
				if (!WorkQueue.submit(HallReplace.class, JOB_COST, () -> readFile(server, id, mended, false))
						|| !WorkQueue.submit(HallReplace.class, JOB_COST, () -> readFile(server, id, mended, true))
						|| !WorkQueue.submit(HallReplace.class, JOB_COST, () -> built.add(d, id, idx))) {
					// A refused submit leaves the layers half queued, so they are dropped and
					// rebuilt on a later step.
					layers = null;
					job = null;
					return;
				}
			}
		}
		// Preparation is queued after the fold jobs; it still checks that all templates were
		// folded and aborts when they were not.
		if (!WorkQueue.submit(HallReplace.class, JOB_COST, () -> prepare(started, level, d))) job = null;
	}

	/** Loads one template's new or legacy file into the template cache; for the legacy file its size is cached too. */
	private static void readFile(MinecraftServer server, String template, Set<String> mended, boolean legacy) {
		if (failed(server)) return;
		try (Perf.Timer t = Perf.time(LABEL)) {
			boolean restored = ReplaceRules.restoredState(template, mended);
			if (!legacy) { HallTemplates.cells(ReplaceRules.newFile(template, restored)); return; }
			if (ReplaceRules.legacyFile(template, restored) instanceof String f) {
				HallTemplates.cells(f);
				legacySize(template, restored);   // warms the cached size
			}
		} catch (RuntimeException e) {
			fail(server, e);
		}
	}

	/** Splits this template's cells into layers by height and queues one job per layer. */
	private static void prepare(Job started, ServerLevel level, HallStateData d) {
		try {
			if (!failed(started.server)) prepareBody(started, level, d);
		} catch (RuntimeException e) {
			fail(started.server, e);
		}
	}

	private static void prepareBody(Job started, ServerLevel level, HallStateData d) {
		try (Perf.Timer t = Perf.time(LABEL)) {
			String template = started.template;
			Set<String> mended = Set.copyOf(d.restored());
			boolean restored = ReplaceRules.restoredState(template, mended);
			Map<BlockPos, BlockState> fresh = freshCells(d, template, restored);
			// An empty new file would write nothing and still be recorded as replaced, so it fails
			// the pass.
			if (fresh.isEmpty()) throw new IllegalStateException("Hall template " + ReplaceRules.newFile(template, restored) + " is missing or empty");
			Layers all = layers;
			// the layers must be fully folded; otherwise the pass is aborted and begun again on a later step
			if (all == null || all.added < ReplaceRules.order().size()) { started.aborted = true; layers = null; started.complete = true; return; }
			Map<BlockPos, BlockState> legacy = legacyCells(d, template, restored);
			Vec3i legacySize = legacySize(template, restored);
			int[] origin = HallLayout.origin(partName(template));
			int floor = floorLayer(template);
			boolean keel = "keel".equals(template);
			int index = ReplaceRules.order().indexOf(template);
			Map<Integer, List<BlockPos>> byLayer = new TreeMap<>();
			// The TreeMap keys by Y, so layers are queued from the lowest up; each layer's cells
			// stay in their list.
			fresh.keySet().forEach(p -> byLayer.computeIfAbsent(p.getY(), __ -> new ArrayList<>()).add(p));   // ascending height
			for (List<BlockPos> cells : byLayer.values()) {
				Runnable run = () -> layer(started, level, d, cells, fresh, legacy, all, index, legacySize, origin, floor, keel);
				// The layers queued before the refusal still run, but aborted stops them writing
				// and prevents the record.
				if (!WorkQueue.submit(HallReplace.class, JOB_COST, run)) { started.aborted = true; break; }   // a refusal aborts the pass
				started.queued++;
			}
			// Set only after every submit, so a layer that finishes early cannot see finished
			// equal to queued and record too soon.
			started.complete = true;
		}
	}

	/** Legacy cells and owning template index for every template in order, filled by the fold jobs. */
	private static final class Layers {
		final MinecraftServer server;   // the server the cells were built for
		final Set<String> mended;
		final VisitorsData.PosRef site;
		final int facing;
		final Map<BlockPos, BlockState> legacy = new HashMap<>();   // legacy state by cell, over all templates
		/**
		 * Later templates in the order overwrite earlier owners, so a cell shared by templates 1
		 * and 3 ends with owner 3.
		 */
		final Map<BlockPos, Integer> owner = new HashMap<>();       // order index of the last template owning the cell
		int added;                                            // templates folded so far

		Layers(MinecraftServer server, Set<String> mended, VisitorsData.PosRef site, int facing) {
			this.server = server; this.mended = mended; this.site = site; this.facing = facing;
		}

		/** Folds one template's legacy and new cells in. */
		void add(HallStateData d, String template, int index) {
			if (failed(server)) return;   // a failed pass folds nothing
			try (Perf.Timer t = Perf.time(LABEL)) {
				boolean restored = ReplaceRules.restoredState(template, mended);
				legacy.putAll(legacyCells(d, template, restored));
				freshCells(d, template, restored).keySet().forEach(p -> owner.put(p, index));
				// Counts only successful folds; prepareBody requires the count to equal the number
				// of templates.
				added++;
			} catch (RuntimeException e) {
				fail(server, e);
			}
		}
	}

	/** Runs one layer and, after the last layer of a complete, unaborted pass, records the template and starts the next. */
	private static void layer(Job started, ServerLevel level, HallStateData d, List<BlockPos> cells, Map<BlockPos, BlockState> fresh,
			Map<BlockPos, BlockState> legacy, Layers all, int index, @Nullable Vec3i legacySize,
			int[] origin, int floor, boolean keel) {
		try {
			if (failed(started.server)) { started.aborted = true; return; }   // a failed server writes nothing more
			layerBody(started, level, d, cells, fresh, legacy, all, index, legacySize, origin, floor, keel);
		} catch (RuntimeException e) {
			started.aborted = true;
			fail(started.server, e);
		} finally {   // the layer counts as finished even on failure
			started.finished++;
			if (started.complete && started.finished == started.queued && !started.aborted && !failed(started.server)) {
				try { record(started.server, started.template, started.written, started.kept); chain(started); }
				catch (RuntimeException e) { fail(started.server, e); }
			}
		}
	}

	private static void layerBody(Job started, ServerLevel level, HallStateData d, List<BlockPos> cells, Map<BlockPos, BlockState> fresh,
			Map<BlockPos, BlockState> legacy, Layers all, int index, @Nullable Vec3i legacySize,
			int[] origin, int floor, boolean keel) {
		// The injected failure is thrown before the load check and is cleared first, so it hits
		// exactly one layer.
		if (failNextLayer) { failNextLayer = false; throw new IllegalStateException("injected layer failure"); }
		try (Perf.Timer t = Perf.time(LABEL)) {
				// Chunks can unload between layers, so each layer checks the ground again.
				if (!started.aborted && !loaded(level, d, started.template)) started.aborted = true;   // unloaded ground aborts the pass

				if (!started.aborted) for (BlockPos at : cells) {
					BlockState want = fresh.get(at);
					BlockState was = legacy.get(at);
					BlockState lay = all.legacy.get(at);
					// A cell missing from the owner map defaults to this template's index and is
					// treated as owned by it.
					if (ReplaceRules.ownedByLater(all.owner.getOrDefault(at, index), index)) continue;   // a later template owns this cell
					BlockState now = level.getBlockState(at);
					BlockEntity be = level.getBlockEntity(at);
					// Whether the block entity is a container, and an empty one, is passed on so
					// that the rules can keep cells holding items.
					boolean item = ReplaceRules.keepsEntity(be != null, be instanceof Container,
						be instanceof Container c && c.isEmpty());
					boolean write = ReplaceRules.write(now.isAir(),
						was != null && now.is(was.getBlock()) || lay != null && now.is(lay.getBlock()),
						now.is(want.getBlock()), item, insideLegacy(d, at, legacySize, origin, floor, keel), keel);
					if (write) {
						level.setBlock(at, want, FLAGS);
						started.written++;
					} else if (!now.isAir() && !now.is(want.getBlock())) {
						started.kept++;
					}
				}
		}
	}

	/** Begins the next template not yet replaced, if this job is still the current one. */
	private static void chain(Job done) {
		MinecraftServer server = done.server;
		// A stale job or a failed server stops the chain, so a pass that was restarted never runs
		// twice.
		if (job != done || failed(server)) return;
		job = null;
		HallStateData d = HallState.peek(server).data();
		String next = ReplaceRules.next(ReplaceRules.order(), Set.copyOf(d.run().replaced()));
		if (next != null) { begin(server, d, next); return; }
	}

	/** Records the template as replaced, reports the counts, and refreshes the ledgers once all are replaced. */
	private static void record(MinecraftServer server, String template, int writeEvents, int keptEvents) {
		HallState.get(server).update(d -> d.withRun(r -> {
			List<String> rm = new ArrayList<>(r.replaced());
			// A template already recorded is not added a second time.
			if (!rm.contains(template)) rm.add(template);
			return r.withReplaced(rm);
		}));
		Telemetry.note(server, "hall_replaced", template + ":" + writeEvents + ":" + keptEvents, null);
		if (ReplaceRules.remaining(ReplaceRules.order(), Set.copyOf(HallState.peek(server).data().run().replaced())).isEmpty()) Hall.refreshLedgers(server);
	}

	/** Whether a cell lies inside the legacy template's box; never for the keel or without a size. */
	private static boolean insideLegacy(HallStateData d, BlockPos at, @Nullable Vec3i size, int[] origin, int floor, boolean keel) {
		if (keel || size == null) return false;
		BlockPos a = HallLayout.world(d, origin[0], floor, origin[1]);
		// The far corner is the origin plus size minus one per axis; a 5x4x5 legacy box at origin
		// (2,3) spans x 2..6, y floor..floor+3 and z 3..7 before rotation.
		BlockPos b = HallLayout.world(d, origin[0] + size.getX() - 1, floor + size.getY() - 1, origin[1] + size.getZ() - 1);
		// The corners are compared with min and max because rotating to the facing can swap which
		// corner is lower.
		return at.getX() >= Math.min(a.getX(), b.getX()) && at.getX() <= Math.max(a.getX(), b.getX())
			&& at.getY() >= Math.min(a.getY(), b.getY()) && at.getY() <= Math.max(a.getY(), b.getY())
			&& at.getZ() >= Math.min(a.getZ(), b.getZ()) && at.getZ() <= Math.max(a.getZ(), b.getZ());
	}

	/** Whether every chunk under the template's floor is loaded. */
	private static boolean loaded(ServerLevel level, HallStateData d, String template) {
		String part = partName(template);
		int[] o = HallLayout.origin(part);
		int[] s = HallLayout.size(part);
		int floor = floorLayer(template);
		BlockPos a = HallLayout.world(d, o[0], floor, o[1]);
		// Only the floor row is checked; it covers the template's full x and z footprint.
		BlockPos b = HallLayout.world(d, o[0] + s[0] - 1, floor, o[1] + s[2] - 1);
		return ReplaceRules.allLoaded(
			Math.min(a.getX(), b.getX()) >> 4, Math.max(a.getX(), b.getX()) >> 4,
			Math.min(a.getZ(), b.getZ()) >> 4, Math.max(a.getZ(), b.getZ()) >> 4,
			(cx, cz) -> level.isLoaded(new BlockPos(cx << 4, a.getY(), cz << 4)));
	}

	/** The layout name of the template; the shell and the keel keep their own names. */
	static String partName(String template) { return "shell".equals(template) || "keel".equals(template) ? template : HallLayout.templateName(template); }

	/** The floor's height offset: -6 for the keel, 0 otherwise. */
	static int floorLayer(String template) { return "keel".equals(template) ? -6 : 0; }

	/** World cells of the template's new file. */
	public static Map<BlockPos, BlockState> freshCells(HallStateData d, String template, boolean restored) {
		return world(d, ReplaceRules.newFile(template, restored), template, floorLayer(template));
	}

	/** World cells of the template's legacy file, empty when there is none. */
	public static Map<BlockPos, BlockState> legacyCells(HallStateData d, String template, boolean restored) {
		String f = ReplaceRules.legacyFile(template, restored);
		return f == null ? Map.of() : world(d, f, template, floorLayer(template));
	}

	/** Maps a file's cells to world positions from the part's origin and the floor, rotated to the site's facing. */
	private static Map<BlockPos, BlockState> world(HallStateData d, String file, String template, int floor) {
		int[] origin = HallLayout.origin(partName(template));
		// floorMod keeps a negative number of turns within 0..3; -1 turn maps to index 3.
		Rotation rot = Rotation.values()[Math.floorMod(HallSiteRules.turns(d.facing()), 4)];
		Map<Vec3i, BlockState> cells = HallTemplates.cells(file);   // cached parse (warmed by the reads)
		// Sized at twice the cell count to avoid rehashing while the map is filled.
		Map<BlockPos, BlockState> out = new HashMap<>(cells.size() * 2);
		cells.forEach((c, s) -> out.put(HallLayout.world(d,
			origin[0] + c.getX(), floor + c.getY(), origin[1] + c.getZ()), s.rotate(rot)));
		return out;
	}

	/** The legacy file's size, or null when there is none or it cannot be read. */
	@Nullable
	static Vec3i legacySize(String template, boolean restored) {
		String file = ReplaceRules.legacyFile(template, restored);
		if (file == null) return null;
		int[] size = LEGACY_SIZES.computeIfAbsent(file, HallReplace::readSize);
		// Any array that does not hold three values, such as the empty marker for an unreadable
		// file, gives null.
		return size.length == 3 ? new Vec3i(size[0], size[1], size[2]) : null;
	}

	private static int[] readSize(String file) {
		try (InputStream in = HallReplace.class.getResourceAsStream("/data/ultimateskyblock/structure/hall/" + file + ".nbt")) {
			if (in == null) return new int[0];
			// The template files are built in, so no read limit is applied.
			CompoundTag nbt = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
			ListTag size = nbt.getListOrEmpty("size");
			// A missing size entry reads as 0 on each axis.
			return new int[] { size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0) };
		} catch (IOException e) {
			UltimateSkyblock.LOGGER.warn("Legacy Hall template {} cannot be read", file, e);
			return new int[0];
		}
	}

	/** Clears the static state, for tests. */
	public static void reset() {
		job = null;
		failNextLayer = false;
		failedOn = null;
		layers = null;
	}
}
