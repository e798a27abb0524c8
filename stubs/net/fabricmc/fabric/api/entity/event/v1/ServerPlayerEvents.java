// Stand-in for Fabric API's net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents: after a player respawns, and when a player leaves.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {}

    /** alive is true when the respawn is a return from the End rather than after a death. */
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.create(listeners -> (oldPlayer, newPlayer, alive) -> {
        for (AfterRespawn l : listeners) l.afterRespawn(oldPlayer, newPlayer, alive);
    });
    public static final Event<Leave> LEAVE = EventFactory.create(listeners -> player -> {
        for (Leave l : listeners) l.onLeave(player);
    });

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(ServerPlayer player);
    }
}
