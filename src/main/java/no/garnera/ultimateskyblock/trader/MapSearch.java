/*
 * Finds the closest place where any of the destination structures starts, spending a bounded time
 * per step call until step reports done. Destinations are grouped by placement. Concentric-ring
 * placements are scanned first, one precomputed position per advance. Random-spread placements are
 * then walked outward in square grid rings around the origin's chunk, one edge cell per advance.
 * Each candidate chunk becomes a Probe, which checks one structure per advance, and the nearest
 * hit by squared distance to the origin is kept in best.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jspecify.annotations.Nullable;

/**
 * A search for the nearest of any of a set of destinations, answered a little
 * at a time so the work can be spread over several ticks. Ring positions and
 * grid cells are computed, and each candidate is checked with
 * checkStructurePresence before any chunk is loaded.
 */
final class MapSearch {
	private final ServerLevel level;
	private final BlockPos origin;
	/**
	 * Largest grid ring checked for spread placements, in spacing units; once ring passes it the
	 * search ends.
	 */
	private final int radius;

	/**
	 * A placement and every structure that might live behind it, grouped so one
	 * candidate answers for all of them.
	 */
	private record Entry<P extends StructurePlacement>(P placement, List<Holder<Structure>> structures) {}

	/**
	 * Cache for single, keyed by identity because placements are matched with == against the
	 * structure sets.
	 */
	private final Map<StructurePlacement, Boolean> single = new IdentityHashMap<>();
	private final ChunkGeneratorStructureState state;
	private final long seed;
	/**
	 * Origin in chunk coordinates; spread grid cells are offset from here by multiples of the
	 * placement's spacing.
	 */
	private final int sectionX;
	private final int sectionZ;
	private final List<Entry<ConcentricRingsStructurePlacement>> rings = new ArrayList<>();
	private final List<Entry<RandomSpreadStructurePlacement>> spreads = new ArrayList<>();

	private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
	private boolean done;
	/**
	 * Nearest hit so far and its squared distance to origin; a candidate replaces it only when
	 * strictly closer.
	 */
	private @Nullable Pair<BlockPos, Holder<Structure>> best;
	private double bestDistance = Double.MAX_VALUE;

	/**
	 * Candidate being checked; while set, advance only feeds it and picks no new candidate.
	 */
	private @Nullable Probe probe;

	// Rings phase.
	private int ringEntry;
	private @Nullable List<ChunkPos> positions;
	private int position;
	/**
	 * Squared distance from origin to the centre of the ring chunk being probed, copied into
	 * ringBestDistance on a hit so that later positions of the same entry are probed only when
	 * closer.
	 */
	private double probeDistance;
	private @Nullable Pair<BlockPos, Holder<Structure>> ringBest;
	private double ringBestDistance;

	// Grid phase.
	private int ring;
	private int spreadEntry;
	private int x;
	private int z;
	/**
	 * Set by the first spread hit; the remaining entries still finish the current ring, then the
	 * search stops without trying farther rings.
	 */
	private boolean ringFound;

	// Counters for the finished search.
	private int candidates;
	private int shortcuts;
	private int made;

	MapSearch(ServerLevel level, HolderSet<Structure> destination, BlockPos origin, int radius) {
		this.level = level;
		this.origin = origin.immutable();
		this.radius = radius;
		this.state = level.getChunkSource().getGeneratorState();
		this.seed = state.getLevelSeed();
		this.sectionX = SectionPos.blockToSectionCoord(origin.getX());
		this.sectionZ = SectionPos.blockToSectionCoord(origin.getZ());

		// With structure generation off, done is set at once and result stays null.
		if (SharedConstants.DEBUG_DISABLE_FEATURES
				|| !level.getServer().getWorldGenSettings().options().generateStructures()) {
			this.done = true;
			return;
		}

		// Maps each placement to every destination structure using it, so a shared placement
		// yields one probe per candidate chunk. Placements of other kinds are dropped; if only
		// such placements exist, the first advance ends the search because both lists are empty.
		Map<StructurePlacement, Set<Holder<Structure>>> map = new Object2ObjectArrayMap<>();
		for (Holder<Structure> structure : destination) {
			for (StructurePlacement placement : state.getPlacementsForStructure(structure)) {
				map.computeIfAbsent(placement, p -> new ObjectArraySet<>()).add(structure);
			}
		}
		for (Map.Entry<StructurePlacement, Set<Holder<Structure>>> entry : map.entrySet()) {
			if (entry.getKey() instanceof ConcentricRingsStructurePlacement ring) {
				rings.add(new Entry<>(ring, List.copyOf(entry.getValue())));
			} else if (entry.getKey() instanceof RandomSpreadStructurePlacement spread) {
				spreads.add(new Entry<>(spread, List.copyOf(entry.getValue())));
			}
		}
		this.done = map.isEmpty();
	}

	/** Works for at most budgetNanos, and says so when the last candidate is answered. */
	boolean step(long budgetNanos) {
		long end = System.nanoTime() + budgetNanos;
		// At least one advance runs per call while not done, even with a zero budget, so the
		// search always moves forward.
		while (!done) {
			advance();
			if (System.nanoTime() >= end) break;
		}
		return done;
	}

	@Nullable BlockPos result() {
		return best == null ? null : best.getFirst();
	}

	int candidates() { return candidates; }

	int shortcuts() { return shortcuts; }

	int made() { return made; }

	/**
	 * Grid ring in which a spread hit was found, or -1 when none was, including when only ring
	 * placements matched.
	 */
	int ring() { return ringFound ? ring : -1; }

	private void advance() {
		if (probe != null) {
			probe.advance();
			if (!probe.finished) return;
			Pair<BlockPos, Holder<Structure>> found = probe.result;
			boolean concentric = probe.concentric;
			probe = null;
			// A concentric hit stays in ringBest until every position of its entry is visited,
			// then is folded into best; a spread hit moves on to the next entry for the current
			// ring.
			if (concentric) {
				if (found != null) {
					ringBest = found;
					ringBestDistance = probeDistance;
				}
			} else if (found != null) {
				ringFound = true;
				double distance = origin.distSqr(found.getFirst());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = found;
				}
				nextSpreadEntry();
			}
			return;
		}
		if (ringEntry < rings.size()) nextRingPosition();
		else nextSpreadCandidate();
	}

	private void nextRingPosition() {
		Entry<ConcentricRingsStructurePlacement> entry = rings.get(ringEntry);
		// A null positions marks that the current entry has not been set up yet; clearing it below
		// makes the next entry fetch its own positions.
		if (positions == null) {
			positions = state.getRingPositionsFor(entry.placement());
			if (positions == null) {
				throw new IllegalStateException("Somehow tried to find structures for a placement that doesn't exist");
			}
			position = 0;
			ringBest = null;
			ringBestDistance = Double.MAX_VALUE;
		}
		if (position >= positions.size()) {
			if (ringBest != null) {
				double distance = origin.distSqr(ringBest.getFirst());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = ringBest;
				}
			}
			ringEntry++;
			positions = null;
			return;
		}
		ChunkPos chunk = positions.get(position++);
		// Distance is taken to the chunk's centre block at height 32; for example chunk (3, -2)
		// gives block (56, 32, -24).
		cursor.set(SectionPos.sectionToBlockCoord(chunk.x(), 8), 32, SectionPos.sectionToBlockCoord(chunk.z(), 8));
		double distance = cursor.distSqr(origin);
		// Positions no closer than the entry's current best are skipped, so each entry ends with
		// its nearest hit.
		if (ringBest == null || distance < ringBestDistance) {
			probeDistance = distance;
			probe = new Probe(chunk, entry.placement(), entry.structures(), true);
		}
	}

	private void nextSpreadCandidate() {
		// ring starts at 0 and x and z at 0, so the first cell is the origin's own grid cell.
		if (spreads.isEmpty() || ring > radius) {
			done = true;
			return;
		}
		if (spreadEntry >= spreads.size()) {
			if (ringFound) {
				done = true;
				return;
			}
			ring++;
			spreadEntry = 0;
			x = -ring;
			z = -ring;
			return;
		}
		// z is the inner loop: ring 1 visits x = -1 with z from -1 to 1, then x = 0, then x = 1,
		// and only 8 of those 9 cells pass the edge test.
		if (x > ring) {
			nextSpreadEntry();
			return;
		}
		int cx = x;
		int cz = z;
		if (++z > ring) {
			x++;
			z = -ring;
		}
		// Only cells on the edge of the current ring are new candidates.
		if (cx != -ring && cx != ring && cz != -ring && cz != ring) return;
		Entry<RandomSpreadStructurePlacement> entry = spreads.get(spreadEntry);
		int spacing = entry.placement().spacing();
		// Each grid cell spans spacing chunks per side, and the placement names the one chunk in
		// it where a start may sit.
		ChunkPos chunk = entry.placement().getPotentialStructureChunk(seed, sectionX + spacing * cx, sectionZ + spacing * cz);
		probe = new Probe(chunk, entry.placement(), entry.structures(), false);
	}

	private void nextSpreadEntry() {
		spreadEntry++;
		x = -ring;
		z = -ring;
	}

	/**
	 * True only when the structure set using this exact placement holds one structure; an unknown
	 * placement answers false, so its undecided checks load chunks.
	 */
	private boolean single(StructurePlacement placement) {
		return single.computeIfAbsent(placement, p -> {
			for (Holder<StructureSet> structureSet : state.possibleStructureSets()) {
				if (structureSet.value().placement() == p) return structureSet.value().structures().size() == 1;
			}
			return false;
		});
	}

	/**
	 * One candidate chunk, checked one structure per advance.
	 */
	private final class Probe {
		private final ChunkPos at;
		private final StructurePlacement placement;
		private final List<Holder<Structure>> structures;
		private final boolean concentric;
		private int index;
		private boolean finished;
		private @Nullable Pair<BlockPos, Holder<Structure>> result;

		Probe(final ChunkPos at, final StructurePlacement placement, final List<Holder<Structure>> structures,
					final boolean concentric) {
			candidates++;
			this.at = at;
			this.placement = placement;
			this.structures = structures;
			this.concentric = concentric;
		}

		/**
		 * Advancing past the last structure only marks the probe finished with a null result, so a
		 * probe with no hit takes one advance more than it has structures.
		 */
		void advance() {
			if (index >= structures.size()) {
				finished = true;
				return;
			}
			Holder<Structure> holder = structures.get(index);
			StructureCheckResult check = level.structureManager()
					.checkStructurePresence(at, holder.value(), placement, false);
			if (check == StructureCheckResult.START_NOT_PRESENT) {
				index++;
			} else if (check == StructureCheckResult.START_PRESENT) {
				found(Pair.of(placement.getLocatePos(at), holder));
			} else if (single(placement)) {
				shortcuts++;
				if (placement.isStructureChunk(state, at.x(), at.z())) {
					found(Pair.of(placement.getLocatePos(at), holder));
				} else {
					index++;
				}
			} else {
				// Otherwise the chunk is loaded to structure-start status, counted in made, and
				// its stored start decides.
				made++;
				ChunkAccess chunk = level.getChunk(at.x(), at.z(), ChunkStatus.STRUCTURE_STARTS);
				StructureStart start = level.structureManager().getStartForStructure(holder.value(), chunk);
				if (start != null && start.isValid()) found(Pair.of(placement.getLocatePos(start.getChunkPos()), holder));
				else index++;
			}
		}

		private void found(Pair<BlockPos, Holder<Structure>> answer) {
			result = answer;
			finished = true;
		}
	}
}
