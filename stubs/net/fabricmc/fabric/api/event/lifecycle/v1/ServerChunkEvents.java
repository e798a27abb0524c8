// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents: chunk load in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    /** The boolean is true when the chunk was newly generated. */
    public static final Event<Load> CHUNK_LOAD = EventFactory.create(listeners -> (level, chunk, generated) -> {
        for (Load l : listeners) l.onChunkLoad(level, chunk, generated);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }
}
