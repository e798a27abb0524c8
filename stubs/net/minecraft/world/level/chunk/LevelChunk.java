// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a view of one chunk column of a Level; blocks
// and block entities are read from the level's own storage.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    private boolean inside(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x() && pos.getZ() >> 4 == chunkPos.z();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads the level at the exact position; Minecraft masks x and z into this column.
        return level.getBlockState(pos);
    }

    /** Sets the block in the level's storage (Level.setBlock calls this); the old state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return level.setBlockInChunk(pos, state, flags);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    /** The block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntitiesView()) {
            if (inside(be.getBlockPos())) out.put(be.getBlockPos(), be);
        }
        return out;
    }

    public boolean isLightCorrect() {
        // Always true; Minecraft's stays false until the chunk is lit.
        return true;
    }

    @Override
    protected Holder<Biome> defaultBiome(int quartX, int quartY, int quartZ) {
        return level.getDefaultBiome();
    }

    private final Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> references = new java.util.HashMap<>();

    /** Notes that a start of the structure in the given chunk reaches into this one. */
    public void addReferenceForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, long startChunk) {
        references.computeIfAbsent(structure, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(startChunk);
        markUnsaved();
    }

    public Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() {
        return references;
    }
}
