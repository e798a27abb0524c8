/*
 * Keeps one static list of arrival listeners; listen appends one, and fire, callable only from
 * this package, passes the server and persona to each in the order added.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

/**
 * Listeners told when a persona arrives.
 */
public final class Arrival {
    private static final List<BiConsumer<MinecraftServer, Persona>> LISTENERS = new ArrayList<>();

    private Arrival() {}

    public static void listen(BiConsumer<MinecraftServer, Persona> listener) {
        // A listener added twice is called twice, and none is ever removed.
        LISTENERS.add(listener);
    }

    static void fire(MinecraftServer server, Persona persona) {
        for (BiConsumer<MinecraftServer, Persona> listener : LISTENERS) {
            listener.accept(server, persona);
        }
    }
}
