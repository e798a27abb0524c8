/*
 * Queues the three lines of a visitor's scene and sends each from the end of a server tick once it
 * is due, line n coming due (n-1) × gap ticks after scheduling. schedule hooks the tick handler
 * and a server-stopped handler the first time it runs, each only once. The tick handler drains the
 * shared static list and the stop handler clears it.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * The three lines of a character beat arrive {@code gap} ticks apart — queued here and sent from the
 * server tick, and a server stop drops what's left.
 */
final class BeatQueue {
    /**
     * due is an absolute server tick count, and all three beats of one schedule call hold the same
     * recipient list.
     */
    private record Beat(List<ServerPlayer> to, Persona persona, int scene, int line, long due) {}

    private static final List<Beat> BEATS = new ArrayList<>();
    private static boolean registered;
    private static boolean stopHooked;

    private BeatQueue() {}

    static void schedule(MinecraftServer server, List<ServerPlayer> to, Persona persona, int scene, int gap) {
        register();
        if (!stopHooked) {
            stopHooked = true;
            ServerLifecycleEvents.SERVER_STOPPED
                    .register(stopped -> BEATS.clear());
        }
        long now = server.getTickCount();
        // Example: gap 40 at tick 1000 gives due ticks 1000, 1040 and 1080; a gap of 0 makes all
        // three due together.
        for (int line = 1; line <= 3; line++) {
            BEATS.add(new Beat(to, persona, scene, line, now + (long) (line - 1) * gap));
        }
    }

    private static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Iterator<Beat> it = BEATS.iterator();
            while (it.hasNext()) {
                Beat beat = it.next();
                // Uses >= rather than == so a beat whose tick has already passed still goes out.
                // Beats due in the same tick go in list order, so a scene's lines keep their
                // order.
                if (server.getTickCount() >= beat.due()) {
                    for (ServerPlayer player : beat.to()) {
                        Overlay.sendQueued(player,
                                Component.translatable(
                                                "message.ultimateskyblock.visitor_says",
                                                Visitors.name(beat.persona()),
                                                Component.translatable("tierscene.ultimateskyblock."
                                                        + beat.persona().id() + "." + beat.scene() + "."
                                                        + beat.line()))
                                        .withStyle(ChatFormatting.YELLOW));
                    }
                    // Removing through the iterator lets the list shrink mid-loop without a
                    // ConcurrentModificationException. A beat is dropped after one pass even if
                    // its recipient list is empty.
                    it.remove();
                }
            }
        });
    }
}
