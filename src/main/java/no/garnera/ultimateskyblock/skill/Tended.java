package no.garnera.ultimateskyblock.skill;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Records which player planted a crop or sapling on a block, so its later growth can be
 * credited to that player. Sibling of PlacedBlocks. Marks are stored per chunk as one persistent
 * attachment keyed by packed block position, and the last planter overwrites any earlier mark.
 */
public final class Tended {
    /**
     * The map keys are stored as decimal strings because codec map keys must be strings; they are
     * parsed back to packed positions on load.
     */
    private static final Codec<Map<Integer, UUID>> CODEC = Codec.unboundedMap(Codec.STRING, UUIDUtil.STRING_CODEC)
        .xmap(stored -> {
            final Map<Integer, UUID> out = new HashMap<>();
            stored.forEach((pos, who) -> out.put(Integer.parseInt(pos), who));
            return out;
        }, live -> {
            final Map<String, UUID> out = new HashMap<>();
            live.forEach((pos, who) -> out.put(Integer.toString(pos), who));
            return out;
        });

    public static final AttachmentType<Map<Integer, UUID>> TENDED = AttachmentRegistry.create(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "tended"),
        builder -> builder.persistent(CODEC));

    private Tended() {}

    public static void init() {}

    private static int pack(BlockPos pos) {
        return PlacedPos.pack(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The player this block's crop traces back to, or null when nothing planted it. */
    public static @Nullable UUID by(ServerLevel level, BlockPos pos) {
        // Looking up the chunk loads it if needed; a chunk with no attachment has no marks.
        final Map<Integer, UUID> marks = level.getChunkAt(pos).getAttached(TENDED);
        return marks == null ? null : marks.get(pack(pos));
    }

    /** Overwrites deliberately: the last hand on the block is the one that tended the crop. */
    public static void mark(ServerLevel level, BlockPos pos, UUID who) {
        final LevelChunk chunk = level.getChunkAt(pos);
        Map<Integer, UUID> marks = chunk.getAttached(TENDED);
        if (marks == null) {
            marks = new HashMap<>();
            chunk.setAttached(TENDED, marks);
        }
        // The chunk is only marked unsaved when the planter actually changes, so re-marking the
        // same player writes nothing.
        if (!who.equals(marks.put(pack(pos), who))) chunk.markUnsaved();
    }

    public static void clear(ServerLevel level, BlockPos pos) {
        final LevelChunk chunk = level.getChunkAt(pos);
        final Map<Integer, UUID> marks = chunk.getAttached(TENDED);
        if (marks != null && marks.remove(pack(pos)) != null) {
            // An emptied map is detached so chunks without marks carry no attachment data.
            if (marks.isEmpty()) chunk.removeAttached(TENDED);
            chunk.markUnsaved();
        }
    }
}
