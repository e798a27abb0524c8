// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents: block entity load/unload in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ServerBlockEntityEvents {
    private ServerBlockEntityEvents() {}

    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.create(listeners -> (blockEntity, level) -> {
        for (Load l : listeners) l.onLoad(blockEntity, level);
    });
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = EventFactory.create(listeners -> (blockEntity, level) -> {
        for (Unload l : listeners) l.onUnload(blockEntity, level);
    });

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(BlockEntity blockEntity, ServerLevel level);
    }
}
