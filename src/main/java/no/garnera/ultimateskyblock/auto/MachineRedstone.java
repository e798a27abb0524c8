package no.garnera.ultimateskyblock.auto;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Timeline;

/**
 * The one predicate every machine asks: is it allowed to work? A powered machine pauses for as
 * long as the power holds.
 *
 * <p>Comparators can also read machines through a {@link Gauge}. The first pause and the first
 * reading for each block kind are noted on the timeline.</p>
 */
public final class MachineRedstone {

    /** What decides a machine is a machine. A block joins it by the tag, not by an edit here. */
    public static final TagKey<Block> MACHINES = TagKey
            .create(Registries.BLOCK, Identifier.fromNamespaceAndPath("ultimateskyblock", "machines"));

    /**
     * Plain sets shared across levels, cleared only when the server stops. A kind noted once stays
     * quiet until then.
     */
    private static final Set<Block> PAUSED_NOTED = new HashSet<>();
    private static final Set<Block> GAUGED_NOTED = new HashSet<>();

    private MachineRedstone() {}

    public static void register() {
        // Forget what was noted, so the next server notes again.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PAUSED_NOTED.clear();
            GAUGED_NOTED.clear();
        });
    }

    /** Whether a machine is held: only while the feature is on and the block receives a signal. */
    public static boolean paused(Level level, BlockPos pos) {
        // The config is read on every call, so turning the feature off releases paused machines
        // immediately.
        boolean paused = SkyblockConfig.get().machineRedstoneEnabled && level.hasNeighborSignal(pos);
        if (paused && level instanceof ServerLevel server) {
            noteFirst(server, "pause", PAUSED_NOTED, pos);
        }
        return paused;
    }

    /** Poke a machine's neighbours, so a comparator never holds its last reading. */
    public static void changed(ServerLevel level, BlockPos pos) {
        try (Perf.Timer t = Perf.time("machines.signal")) {
            // Timed under a label so comparator refreshes show up in performance reports.
            level.updateNeighbourForOutputSignal(pos, level.getBlockState(pos).getBlock());
        }
    }

    /** A comparator's turn to ask: notes the first reading per block kind and returns the gauge's signal. */
    public static int read(Gauge gauge, Level level, BlockPos pos) {
        // A client-side level is never noted, but it still gets the signal.
        if (level instanceof ServerLevel server) {
            noteFirst(server, "gauge", GAUGED_NOTED, pos);
        }
        return gauge.signal(level, pos);
    }

    /** A number rather than a yes: the signal a comparator reads from a machine. */
    public interface Gauge {
        int signal(Level level, BlockPos pos);
    }

    private static void noteFirst(ServerLevel level, String how, Set<Block> noted, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        // Notes only when the block kind is first added, keyed by the block's registry path.
        if (noted.add(block)) {
            Timeline.note(level.getServer(), "machine_redstone_used",
                    how + ":" + BuiltInRegistries.BLOCK.getKey(block).getPath(), null);
        }
    }
}
