package no.garnera.ultimateskyblock.ambition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/// Geometry of the second rock: where it floats beside the start, and the blocks it is made of.
public final class SecondRock {
    private SecondRock() {}

    /// The rock's centre: {@code distance} blocks from the top along {@code angle} (radians),
    /// level with the top.
    public static BlockPos centre(BlockPos top, double angle, int distance) {
        // Rounded to whole blocks: at angle 0 and distance 10, the centre lies 10 blocks along +x
        // from the top.
        return top.offset((int) Math.round(Math.cos(angle) * distance), 0, (int) Math.round(Math.sin(angle) * distance));
    }

    /// The rock's blocks: a disc of {@code radius} on the centre's layer, and under it one layer
    /// per block of radius, each one block narrower, down to the single block at the bottom.
    public static List<BlockPos> disc(BlockPos centre, int radius) {
        List<BlockPos> out = new ArrayList<>();
        // A radius of 1 gives five blocks on top and one beneath, six in all; a negative radius
        // gives an empty list.
        for (int depth = 0; depth <= radius; depth++) {
            int r = radius - depth;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz <= r * r) out.add(centre.offset(dx, -depth, dz));
                }
            }
        }
        return out;
    }
}
