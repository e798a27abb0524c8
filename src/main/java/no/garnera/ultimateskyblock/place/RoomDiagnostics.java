package no.garnera.ultimateskyblock.place;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.network.Glow;

/**
 * Shows the faults a room check found to players.
 */
public final class RoomDiagnostics {
    /** Red outline for fault cells. */
    public static final int FAULT_COLOUR = 0xE5484D;

    /** Ten seconds of being shown what is wrong. */
    public static final int FAULT_TICKS = 200;

    private RoomDiagnostics() {}

    /**
     * At most eight fault cells, lowest first, then by x and z.
     */
    public static List<BlockPos> faultCells(RoomCheck.Result result) {
        // A fixed order keeps the same eight cells chosen for the same faults, so repeated checks
        // highlight the same places.
        return result.faults().stream()
                .sorted(Comparator.comparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .limit(8)
                .toList();
    }

    /** Makes the fault cells glow for the viewers. */
    public static void glowFaults(RoomCheck.Result result, Collection<ServerPlayer> viewers) {
        List<BlockPos> cells = faultCells(result);
        // Nothing is sent when there are no faults.
        if (!cells.isEmpty()) {
            Glow.blocks(viewers, cells, FAULT_COLOUR, FAULT_TICKS);
        }
    }
}
