package no.garnera.ultimateskyblock.auto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Machine Redstone for the Catalyst Gauge: a comparator behind a catalyst block under a generator
 * face reads how much of the vein is left.
 *
 * <p>Every Gauge that has been read is remembered per level and vein kind, so that when a vein
 * wears, the comparators behind all of them can be told.</p>
 */
public final class CatalystGauge {

    /** The blocks that act as a Gauge. */
    public static final TagKey<Block> CATALYSTS = TagKey
            .create(Registries.BLOCK, Identifier.fromNamespaceAndPath("ultimateskyblock", "catalysts"));

    /** The most Gauges remembered for one kind. */
    private static final int MAX_READ = 64;

    /**
     * Keyed weakly by level, so an unloaded level's entries can go. Every access is synchronized
     * on this map.
     */
    private static final Map<ServerLevel, Map<String, Set<BlockPos>>> READ = new WeakHashMap<>();

    private CatalystGauge() {}

    /** Spread a charge across the comparator's range: 1 at the last use, 15 at full life, 0 when there is nothing to read. */
    public static int signal(int remaining, int life) {
        if (life <= 0 || remaining < 0) return 0;
        // Guards the division below against life - 1 being zero.
        if (life == 1) return 15;
        int left = Math.max(1, Math.min(remaining, life));
        // Integer division scales linearly. For example, life 5 and remaining 3 give 1 + 14*2/4 =
        // 8; remaining above life clamps to 15, and remaining 0 clamps up to 1.
        return 1 + 14 * (left - 1) / (life - 1);
    }

    /** What a comparator behind a Gauge may say: {@code -1} for a capped vein, otherwise the signal for what is left of {@code -cap}. */
    public static int reading(int left, int cap) {
        // A positive cap means the vein is capped and cannot be read; otherwise the negated cap is
        // the vein's life.
        return cap > 0 ? -1 : signal(left, -cap);
    }

    /**
     * What a comparator behind {@code ultimateskyblock:catalysts} may say, or {@code -1} when this
     * is not a readable Gauge.
     */
    public static int read(ServerLevel level, BlockPos pos) {
        if (!SkyblockConfig.get().machineRedstoneEnabled || !SkyblockState.isSkyblock(level.getServer())) {
            return -1;
        }
        if (!level.getBlockState(pos).is(CATALYSTS) || !Catalyst.isGeneratorFace(level, pos.above())) {
            return -1;
        }
        Catalyst.Vein vein = Catalyst.vein(level, pos.above());
        if (vein == null) return -1;
        // A capped vein is never remembered, so wearing it notifies nothing.
        if (vein.cap() > 0) return -1;
        remember(level, vein.kind(), pos);
        return MachineRedstone.read((l, p) -> reading(vein.left(), vein.cap()), level, pos);
    }

    /** Tell the comparators behind every Gauge here which remembered {@code kind}: it has just worn. */
    public static void worn(ServerLevel level, String kind) {
        Set<BlockPos> positions;
        synchronized (READ) {
            Map<String, Set<BlockPos>> kinds = READ.get(level);
            Set<BlockPos> found = kinds == null ? null : kinds.get(kind);
            if (found == null) return;
            // Copied inside the lock so the neighbour updates below run without holding it.
            positions = new LinkedHashSet<>(found);
            // Forget Gauges whose chunk is no longer loaded.
            for (Iterator<BlockPos> it = found.iterator(); it.hasNext();) {
                if (!level.hasChunkAt(it.next())) it.remove();
            }
        }
        for (BlockPos pos : positions) {
            // Checked again, because a chunk may unload between the copy and this call.
            if (level.hasChunkAt(pos)) MachineRedstone.changed(level, pos);
        }
    }

    private static void remember(ServerLevel level, String kind, BlockPos pos) {
        synchronized (READ) {
            Set<BlockPos> set = READ.computeIfAbsent(level, l -> new HashMap<>())
                    .computeIfAbsent(kind, k -> new LinkedHashSet<>());
            // A repeat read keeps the position's original place in the eviction order.
            if (set.contains(pos)) return;
            if (set.size() >= MAX_READ) {
                // First remembered, first forgotten.
                Iterator<BlockPos> oldest = set.iterator();
                oldest.next();
                oldest.remove();
            }
            // Stored immutable, since callers may pass a mutable position that changes after this
            // returns.
            set.add(pos.immutable());
        }
    }
}
