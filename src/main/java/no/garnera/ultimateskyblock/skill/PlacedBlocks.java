package no.garnera.ultimateskyblock.skill;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunk attachment of block positions a player placed, kept as packed int keys in a set per chunk and
 * saved with the chunk as a list of ints.
 */
public final class PlacedBlocks {
    private static final Codec<IntOpenHashSet> CODEC =
        Codec.INT.listOf().xmap(IntOpenHashSet::new, set -> List.copyOf(set));

    public static final AttachmentType<IntOpenHashSet> PLACED = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "placed"),
        b -> b.persistent(CODEC)
    );

    private PlacedBlocks() {}

    public static void init() { }

    /** The position packed into the set's int key (see {@link PlacedPos}). */
    private static int pack(BlockPos pos) { return PlacedPos.pack(pos.getX(), pos.getY(), pos.getZ()); }

    public static boolean isPlaced(ServerLevel world, BlockPos pos) {
        IntOpenHashSet set = world.getChunkAt(pos).getAttached(PLACED);
        // Chunks with no attachment have had no placed blocks recorded.
        return set != null && set.contains(pack(pos));
    }

    /** Record the position as placed, creating the chunk's set when needed. */
    public static void mark(ServerLevel world, BlockPos pos) {
        LevelChunk chunk = world.getChunkAt(pos);
        IntOpenHashSet set = chunk.getAttached(PLACED);
        if (set == null) {
            set = new IntOpenHashSet();
            chunk.setAttached(PLACED, set);
        }
        // The chunk is marked unsaved only when the set actually changed.
        if (set.add(pack(pos))) chunk.markUnsaved();
    }

    public static void clear(ServerLevel world, BlockPos pos) {
        LevelChunk chunk = world.getChunkAt(pos);
        IntOpenHashSet set = chunk.getAttached(PLACED);
        if (set != null && set.remove(pack(pos))) {
            // The empty set is removed so chunks without placed blocks carry no attachment.
            if (set.isEmpty()) chunk.removeAttached(PLACED);
            chunk.markUnsaved();
        }
    }
}
