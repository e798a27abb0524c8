// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: the structure sets a generator
// places, with the level seed and the ring positions of ring placements.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Holds a generator's structure sets and its seeds; it is built here through public constructors,
 * unlike the game, which makes its constructor private and builds the state through static
 * factories.
 */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final ChunkPos origin;
    private final long concentricRingsSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> rings = new HashMap<>();

    /** The sets a generator places; ring placements are drawn from the rings seed round the origin chunk. */
    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed, ChunkPos origin,
            long concentricRingsSeed, List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.origin = origin;
        this.concentricRingsSeed = concentricRingsSeed;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
    }

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
        this(randomState, null, levelSeed, new ChunkPos(0, 0), levelSeed, List.of());
    }

    public RandomState randomState() {
        return randomState;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets) {
            for (StructureSet.StructureSelectionEntry e : set.value().structures()) {
                if (e.structure().value() == structure.value()) {
                    out.add(set.value().placement());
                    break;
                }
            }
        }
        return out;
    }

    /** The ring chunks: count positions spread evenly round rings, the first at the given distance (in chunks). */
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        return rings.computeIfAbsent(placement, p -> {
            List<ChunkPos> out = new ArrayList<>();
            java.util.Random random = new java.util.Random(concentricRingsSeed);
            double angle = random.nextDouble() * Math.PI * 2.0;
            int ring = 0;
            int inRing = 0;
            int perRing = p.spread();
            for (int i = 0; i < p.count(); i++) {
                double dist = 4 * p.distance() + p.distance() * ring * 6 + (random.nextDouble() - 0.5) * p.distance() * 2.5;
                // Each position is kept as drawn, unlike the game, which moves it to a nearby
                // biome the placement prefers, found through the biome source.
                out.add(new ChunkPos(origin.x() + (int) Math.round(Math.cos(angle) * dist), origin.z() + (int) Math.round(Math.sin(angle) * dist)));
                angle += Math.PI * 2.0 / Math.max(1, perRing);
                if (++inRing == perRing) {
                    ring++;
                    inRing = 0;
                    // The game also caps the next ring's count at the positions still left; this
                    // stub does not.
                    perRing += 2 * perRing / (ring + 1);
                    angle += random.nextDouble() * Math.PI * 2.0;
                }
            }
            return List.copyOf(out);
        });
    }

    /** Whether a chunk within range (in chunks) of the given one may hold a start of the set. */
    public boolean hasStructureChunkInRange(Holder<StructureSet> set, int chunkX, int chunkZ, int range) {
        StructurePlacement placement = set.value().placement();
        for (int x = chunkX - range; x <= chunkX + range; x++) {
            for (int z = chunkZ - range; z <= chunkZ + range; z++) {
                if (placement.isStructureChunk(this, x, z)) return true;
            }
        }
        return false;
    }
}
