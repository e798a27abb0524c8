package no.garnera.ultimateskyblock.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.util.Util;

import no.garnera.ultimateskyblock.ui.ToastGate;

/**
 * Smooths arrival bursts: the rate limit lives in {@link ToastGate}, the queuing and merging here.
 */
public final class ToastQueue {

    private static final Deque<Toast> WAITING = new ArrayDeque<>();
    /**
     * The gate reads the client's millisecond clock to decide when the next toast may show.
     */
    private static final ToastGate GATE = new ToastGate(Util::getMillis);

    private ToastQueue() {}

    /** Drains {@link #WAITING} toward the vanilla manager: one toast per {@link #add} arrival or tick. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ToastQueue::tick);
        // The backlog belongs to one server, so it is dropped on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> WAITING.clear());
    }

    /**
     * Queues a toast, folding it into a shown or waiting one of the same class + token when it is
     * Merging. Non-merging toasts always append. A show attempt happens on arrival as well as on
     * each tick.
     */
    public static void add(Toast toast) {
        Minecraft minecraft = Minecraft.getInstance();
        if (toast instanceof Merging) {
            // Merge also into the toast on screen, not only into waiting ones.
            Toast shown = minecraft.gui.toastManager().getToast(toast.getClass(), toast.getToken());
            // The on-screen toast is tried first, so a merge never doubles into the queue when the
            // same token is showing.
            if (shown instanceof Merging mergingShown && mergingShown.merge(toast)) {
                return;
            }
            // Merges into the first waiting toast that accepts it and stops there.
            for (Toast waiting : WAITING) {
                if (waiting instanceof Merging mergingWaiting && mergingWaiting.merge(toast)) {
                    return;
                }
            }
        }
        WAITING.add(toast);
        // Tries to show right away instead of waiting for the next tick, still subject to the
        // gate.
        tick(minecraft);
    }

    private static void tick(Minecraft minecraft) {
        if (WAITING.isEmpty()) {
            return;
        }
        // The user's notification time setting scales the gate's spacing between toasts.
        float multiplier = minecraft.gui.toastManager().getNotificationDisplayTimeMultiplier();
        if (GATE.tryShow(multiplier)) {
            // At most one toast leaves the queue per call, oldest first.
            minecraft.gui.toastManager().addToast(WAITING.poll());
        }
    }

    /** Number of toasts waiting. */
    public static int waiting() {
        return WAITING.size();
    }

    /** A toast that can absorb a same-token arrival. */
    public interface Merging extends Toast {
        /** Folds another toast into this one; false when it cannot. */
        boolean merge(Toast other);
    }
}
