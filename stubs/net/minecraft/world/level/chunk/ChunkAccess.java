// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: one 16x16 column of a level, with its
// structure starts, biomes and sections.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter, AttachmentTarget {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public int getSectionsCount() {
        return getHeight() >> 4;
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (getMinY() >> 4);
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = getSection(i);
        return out;
    }

    public LevelChunkSection getSection(int index) {
        // Each call builds a new section object here, while Minecraft's ChunkAccess returns the
        // one section stored for that index.
        return new LevelChunkSection(this, getSectionYFromSectionIndex(index));
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
        markUnsaved();
    }

    /** The highest y (exclusive) that holds a non-air block in the column, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The column is scanned block by block on each call here, while Minecraft's chunks answer
        // from a stored heightmap kept up to date as blocks change.
        int bx = chunkPos.getMinBlockX() + (x & 15);
        int bz = chunkPos.getMinBlockZ() + (z & 15);
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(bx, y, bz)))) return y + 1;
        }
        return getMinY();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The biome at a quart position: the one this chunk was given, or the default. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        Holder<Biome> biome = biomes.get(quartKey(quartX, quartY, quartZ));
        return biome != null ? biome : defaultBiome(quartX, quartY, quartZ);
    }

    protected abstract Holder<Biome> defaultBiome(int quartX, int quartY, int quartZ);

    /** Sets the biome of every quart of this chunk from the resolver. */
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int qx0 = chunkPos.getMinBlockX() >> 2;
        int qz0 = chunkPos.getMinBlockZ() >> 2;
        int qy0 = getMinY() >> 2;
        int qy1 = getMaxY() >> 2;
        Map<Long, Holder<Biome>> filled = new HashMap<>();
        for (int qx = qx0; qx < qx0 + 4; qx++) {
            for (int qz = qz0; qz < qz0 + 4; qz++) {
                for (int qy = qy0; qy <= qy1; qy++) {
                    filled.put(quartKey(qx, qy, qz), resolver.getNoiseBiome(qx, qy, qz));
                }
            }
        }
        biomes.putAll(filled);
    }

    private static long quartKey(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void tryMarkSaved() {
        unsaved = false;
    }
}
