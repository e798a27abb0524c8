package no.garnera.ultimateskyblock.place;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/**
 * The rooms feature. RoomCheck and RoomWatch keep static state, so it is
 * cleared when the server starts and again when it stops.
 */
public final class RoomsFeature implements Feature {

    @Override
    public String id() {
        return "rooms";
    }

    @Override
    public void register() {
        RoomWatch.register();
        // Reset on start as well as stop, so a second server in the same process never sees the
        // last one's rooms.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
    }

    private static void reset() {
        RoomCheck.reset();
        RoomWatch.reset();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        // Any live room watch counts as a problem; an inert watch reports none.
        return RoomWatch.isInert() ? List.of() : List.of("a room watch exists");
    }

    @Override
    public List<String> perfLabels() {
        return List.of("rooms.scan", "rooms.watch_tick");
    }
}
