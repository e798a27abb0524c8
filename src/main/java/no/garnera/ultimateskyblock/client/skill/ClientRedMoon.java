package no.garnera.ultimateskyblock.client.skill;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.util.ARGB;

import no.garnera.ultimateskyblock.bestiary.RedSkyCurve;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.network.RedMoonPayload;

/**
 * The client's view of the Red Moon: the server's state plus a tick-stepped
 * presence that fades the sky effect in and out.
 */
public final class ClientRedMoon {
    /** The server's latest word on tonight. */
    private static boolean active;
    private static int nextNight;

    /** The fade clock, in ticks, stepped toward risen while the moon is up and back to 0 otherwise. */
    private static int risen;

    private ClientRedMoon() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(RedMoonPayload.TYPE, (payload, context) -> {
            active = payload.active();
            nextNight = payload.nextNight();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            active = false;
            nextNight = 0;
            risen = 0;
        });
        // The fade steps each client tick; the curve decides how far risen moves per step.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Held frozen while paused or out of a world.
            if (client.level == null || client.isPaused()) return;
            risen = RedSkyCurve.step(risen, up());
        });
    }

    public static boolean active() {
        return active;
    }

    public static int nextNight() {
        return nextNight;
    }

    /** The strength of the sky effect, derived from the fade clock. */
    public static float presence() {
        return RedSkyCurve.presence(risen);
    }

    /** A sky or fog colour blended toward the red sky by {@link #presence}; its alpha is kept. */
    public static int tint(int colour) {
        return ARGB.srgbLerp(presence(), colour, ARGB.color(ARGB.alpha(colour), RedSkyCurve.SKY));
    }

    /** Jumps the fade clock straight to fully risen or fully gone. */
    private static void settle() {
        // 1200 ticks is the value settle treats as fully risen.
        risen = up() ? 1200 : 0;
    }

    private static boolean up() {
        // The moon only shows while the server says active and the session is a skyblock one.
        return active && ClientSession.skyblock();
    }
}
