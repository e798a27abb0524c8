// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents: entity load/unload in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = EventFactory.create(listeners -> (entity, level) -> {
        for (Load l : listeners) l.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.create(listeners -> (entity, level) -> {
        for (Unload l : listeners) l.onUnload(entity, level);
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
