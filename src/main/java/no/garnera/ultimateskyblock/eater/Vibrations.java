package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SculkSensorBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Makes sculk sensors around a point resonate.
 */
public final class Vibrations {
    private Vibrations() {
    }

    /**
     * Resonates every loaded sculk sensor within {@code radius} of {@code
     * origin}. Returns how many were fired.
     */
    public static int fire(ServerLevel level, BlockPos origin, int radius) {
        if (radius <= 0) {
            return 0;
        }
        int fired = 0;
        // The limit is a long, so radius * radius cannot overflow int for large radii.
        long limit = (long) radius * radius;
        // Only chunks that are already loaded are looked at.
        int minX = (origin.getX() - radius) >> 4;
        int maxX = (origin.getX() + radius) >> 4;
        int minZ = (origin.getZ() - radius) >> 4;
        int maxZ = (origin.getZ() + radius) >> 4;
        List<BlockPos> sensors = new ArrayList<>();
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // getChunkNow never loads a chunk, so sensors in unloaded chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                // Sensors are collected first; the events are sent after the scan.
                for (BlockEntity tile : chunk.getBlockEntities().values()) {
                    if (tile instanceof SculkSensorBlockEntity && tile.getBlockPos().distSqr(origin) <= limit) {
                        sensors.add(tile.getBlockPos());
                    }
                }
            }
        }
        for (BlockPos sensor : sensors) {
            // The event is emitted one block above the sensor, with no source entity or block
            // state.
            level.gameEvent(GameEvent.RESONATE_15, sensor.above(), GameEvent.Context.of(null, null));
            fired++;
        }
        return fired;
    }
}
