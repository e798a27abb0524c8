package no.garnera.ultimateskyblock.world;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

/**
 * Places the starter island on the skyblock overworld unless it was already placed. Runs on server
 * start and again on each player connection.
 */
public final class IslandPlacer {

    private IslandPlacer() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(IslandPlacer::ensureIsland);
        ServerPlayConnectionEvents.INIT.register((handler, server) -> ensureIsland(server));
    }

    /**
     * Creates the island once on a skyblock overworld. Runs more than once, so the islandPlaced flag
     * gates it.
     */
    public static void ensureIsland(MinecraftServer server) {
        // The island only ever goes on the overworld.
        ServerLevel first = server.overworld();
        if (first == null || !SkyblockWorldgen.isSkyblockOverworld(first)) {
            return;
        }
        SkyblockState state = SkyblockState.get(server);
        if (state.islandPlaced()) {
            return;
        }
        // Checked after the flag, so a damaged state stops placement even though the flag is
        // unset.
        if (SkyblockState.damaged(server)) {
            // damaged state: never paste into what may be a fresh empty world.
            return;
        }
        // Placing the island must set islandPlaced itself, or it will paste again on every join.
        StarterIsland.create(first, null);
    }
}
