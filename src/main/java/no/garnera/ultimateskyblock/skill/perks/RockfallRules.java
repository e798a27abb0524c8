package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Picks which formed cells around a hit are affected, using plain coordinates instead of Minecraft types. */
public final class RockfallRules {
    public record Cell(int x, int y, int z) {
        long distanceSquared(Cell other) {
            // Long arithmetic keeps squared distances from overflowing int at large coordinates.
            long dx = x - other.x;
            long dy = y - other.y;
            long dz = z - other.z;
            return dx * dx + dy * dy + dz * dz;
        }

        boolean within(Cell other, int range) {
            // A cube, not a sphere: range 2 covers a 5 by 5 by 5 block.
            return Math.abs(x - other.x) <= range
                    && Math.abs(y - other.y) <= range
                    && Math.abs(z - other.z) <= range;
        }
    }

    private RockfallRules() {}

    /** Formed cells within the cube around the hit that are neither placed nor catalysts, nearest first, without duplicates. */
    public static List<Cell> faces(List<Cell> formed, Cell hit, int range, Set<Cell> placed, Set<Cell> catalysts) {
        List<Cell> out = new ArrayList<>();
        // A range of zero or less selects nothing, not even the hit cell.
        if (range <= 0) {
            return out;
        }
        for (Cell cell : formed) {
            if (!cell.within(hit, range) || placed.contains(cell) || catalysts.contains(cell) || out.contains(cell)) {
                continue;
            }
            out.add(cell);
        }
        // The sort is stable, so cells at equal distance keep their order from formed.
        out.sort((a, b) -> Long.compare(a.distanceSquared(hit), b.distanceSquared(hit)));
        return out;
    }
}
