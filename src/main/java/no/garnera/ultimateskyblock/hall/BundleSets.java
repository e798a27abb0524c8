package no.garnera.ultimateskyblock.hall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Draws each room's bundle set for the current run.
 */
public final class BundleSets {
    private BundleSets() {
    }

    /**
     * Draws every room's set once, while the run's look is still 0. The seed mixes in a hash of the room's id and the run counter, so rooms and runs draw differently.
     */
    public static void ensure(MinecraftServer server) {
        HallStateData s = HallState.peek(server).data();
        // A look other than 0 means this run's sets were already drawn.
        if (!s.placed() || s.newer() || s.run().look() != HallRun.LOOK_UNKNOWN || server.overworld() == null) return;

        long seed = server.overworld().getSeed();
        int run = SkyblockState.get(server).run();
        int count = HallKeys.bundleSetDraw();
        Map<String, List<String>> sets = new HashMap<>();
        for (HallData.Room room : HallCatalog.rooms()) {
            // Rooms without a pool, or with a draw count of zero, get no set and fall back to the
            // classic list.
            if (count <= 0 || room.pool().isEmpty()) continue;
            // The room id's hash is shifted by 20 bits before the XOR, so rooms with the same seed
            // still draw differently.
            sets.put(room.id(), BundleSetRules.draw(seed ^ ((long) room.id().hashCode() << 20), run, room.pool(), count));
        }
        // Store the sets and move the look off 0 so they are drawn only once.
        HallState.get(server).update(d -> d.withRun(r -> r.withSets(sets).withLook(HallRun.LOOK_41)));
        for (HallData.Room room : HallCatalog.rooms()) {
            if (sets.containsKey(room.id())) {
                Telemetry.note(server, "bundles_set", room.id() + ":" + String.join(",", sets.get(room.id())), null);
            }
        }
    }
}
