package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.run.Telemetry;

/** Tracks which machine positions are paused, so telemetry notes only the changes between paused and running. */
public final class PerkMachines {
    private static final Set<GlobalPos> PAUSED = new HashSet<>();

    private PerkMachines() {}

    public static void register() {
        // Cleared when the server stops so paused positions do not carry over to the next server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PAUSED.clear());
    }

    /** Records a machine's paused state, noting telemetry only when it changes; returns paused. */
    public static boolean seen(Level level, BlockPos pos, String machine, boolean paused) {
        if (level instanceof ServerLevel server) {
            GlobalPos key = GlobalPos.of(level.dimension(), pos);
            // add is true only when a position becomes paused and remove only when it resumes, so
            // repeated calls in the same state send no telemetry.
            if (paused ? PAUSED.add(key) : PAUSED.remove(key)) {
                Telemetry.note(server.getServer(), "perks_machine", machine + ":" + (paused ? "paused" : "running"), null);
            }
        }
        return paused;
    }
}
