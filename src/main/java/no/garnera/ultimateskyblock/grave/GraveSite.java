package no.garnera.ultimateskyblock.grave;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Picks where a player's grave goes: the spot they died on, then a firm place they stood, then the island. */
public final class GraveSite {
    private static final int RADIUS = 3;
    /** Heights tried at each column, nearest first, upward before downward. */
    private static final int[] RISES = {0, 1, -1, 2, -2, 3, -3};

    private GraveSite() {
    }

    /** The block the grave occupies, or null when no spot near any anchor takes one. */
    public static @Nullable BlockPos choose(BlockPos death, @Nullable BlockPos lastFirm, BlockPos island, Lookup world) {
        // Anchors are tried in order; the island is the last fallback, and null comes back only if
        // all three fail.
        BlockPos spot = find(death, world);
        if (spot == null && lastFirm != null) spot = find(lastFirm, world);
        if (spot == null) spot = find(island, world);
        return spot;
    }

    /** The nearest free block to {@code centre}, walking outward in rings. */
    public static @Nullable BlockPos find(BlockPos centre, Lookup world) {
        // Ring 0 is the centre column itself; ring 3 is the outer square of a 7 by 7 area.
        for (int ring = 0; ring <= RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only the square's border, so each column is tried once, at its own
                    // ring.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int rise : RISES) {
                        BlockPos pos = centre.offset(dx, rise, dz);
                        // A spot needs a free block with a sturdy block directly under it.
                        if (world.free(pos) && world.sturdy(pos.below())) return pos;
                    }
                }
            }
        }
        return null;
    }

    /** What the chooser asks of the world. */
    public interface Lookup {
        /** Whether the block can carry a grave on top of it. */
        boolean sturdy(BlockPos pos);

        /** Whether the grave can occupy the block. */
        boolean free(BlockPos pos);
    }
}
