/*
 * Mirrors the server's legends list and legend duel on the client and draws the duel overlay just
 * after the crosshair. A client tick counter runs alongside: onDuel turns the payload's relative
 * tick lengths (strike window, lock time) into absolute deadlines against it, and the duel()
 * getter and the HUD pass compare the counter with those deadlines each frame. Disconnecting
 * clears the list and the duel.
 */
package no.garnera.ultimateskyblock.client.fishing;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.fishing.LegendDuel;
import no.garnera.ultimateskyblock.network.DuelPayload;
import no.garnera.ultimateskyblock.network.LegendsPayload;

import org.jspecify.annotations.Nullable;

/**
 * Client mirror of the legends list and the legend duel, with the duel's HUD overlay.
 */
public final class ClientLegends {
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("ultimateskyblock", "legend_duel");

    /**
     * Plain RGB with no alpha byte; alpha is added where each colour is used.
     */
    private static final int GOLD = 0xFFC83A;
    private static final int GREY = 0x9A9AA4;
    /**
     * Glow border thickness in pixels, split into STEPS bands of EDGE / STEPS = 3 pixels each.
     */
    private static final int EDGE = 24;
    private static final int STEPS = 8;

    /** How long a finished duel stays shown. */
    private static final int AFTER_TICKS = 40;

    private static List<LegendsPayload.Entry> entries = List.of();
    /**
     * Null before the first duel payload and after a disconnect.
     */
    private static @Nullable DuelPayload duel;

    // Client ticks, for counting across a window's length.
    private static long ticks;
    /**
     * Absolute tick deadlines, each compared with ticks.
     */
    private static long glowUntil;
    private static long lockedUntil;
    private static long shownUntil;

    private ClientLegends() {}

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(LegendsPayload.TYPE, (payload, context) ->
                entries = payload.entries());
        ClientPlayNetworking.registerGlobalReceiver(DuelPayload.TYPE, (payload, context) ->
                onDuel(payload));
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            entries = List.of();
            duel = null;
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, ID, ClientLegends::extract);
    }

    /** The legends as sent by the server. */
    public static List<LegendsPayload.Entry> entries() {
        return entries;
    }

    /** The current duel, or null once a finished one has been shown for {@link #AFTER_TICKS}. */
    public static @Nullable DuelPayload duel() {
        // shownUntil is Long.MAX_VALUE while the duel is still running, so a running duel is
        // returned however long it lasts.
        return ticks <= shownUntil ? duel : null;
    }

    public static boolean glowing() {
        return ticks < glowUntil;
    }

    private static void onDuel(DuelPayload payload) {
        LegendDuel.State state = state(payload);
        DuelPayload before = duel;
        // Repeated OPEN payloads for the same strike and bobber leave the glow alone; only a fresh
        // OPEN, a changed strike or a changed bobber restarts it. For example, window 20 arriving
        // at tick 100 glows until tick 120.
        boolean newWindow = state == LegendDuel.State.OPEN && (before == null
                || state(before) != LegendDuel.State.OPEN
                || before.strike() != payload.strike()
                || before.bobber() != payload.bobber());
        if (newWindow) glowUntil = ticks + payload.window();
        else if (state != LegendDuel.State.OPEN) glowUntil = 0;
        lockedUntil = ticks + payload.locked();
        shownUntil = state.over() ? ticks + AFTER_TICKS : Long.MAX_VALUE;
        duel = payload;
    }

    private static LegendDuel.State state(DuelPayload payload) {
        LegendDuel.State[] states = LegendDuel.State.values();
        // The state arrives as a plain number, so it is clamped before indexing: 99 maps to the
        // last state and -1 to the first.
        return states[Mth.clamp(payload.state(), 0, states.length - 1)];
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        DuelPayload now = duel();
        // Draws nothing with no duel to show, no player, outside a skyblock session, or with the
        // HUD hidden.
        if (now == null || minecraft.player == null || !ClientSession.skyblock()
                || minecraft.gui.hud.isHidden()) return;

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        boolean locked = ticks < lockedUntil;
        if (glowing()) {
            // Grey while strikes are locked, gold otherwise.
            int colour = locked ? GREY : GOLD;
            // Pulse swings between 0.5 and 1.0; with reduced motion it stays at 1.
            float pulse = ClientConfig.get().reduceMotion
                    ? 1f : 0.75f + 0.25f * Mth.sin(ticks * 0.9f);
            for (int i = 0; i < STEPS; i++) {
                // Alpha fades inward from the screen edge: at pulse 1, band 0 gets 150 and band 7
                // gets 150 × 1/8, truncated to 18.
                int alpha = (int) (150 * pulse * (STEPS - i) / (float) STEPS);
                int argb = ARGB.color(alpha, colour >> 16 & 0xFF, colour >> 8 & 0xFF, colour & 0xFF);
                // Band i is inset i × 3 pixels. The top and bottom strips span the full inset
                // width, and the side strips stop short of them so corners are not painted twice.
                int in = i * (EDGE / STEPS);
                graphics.fill(in, in, w - in, in + EDGE / STEPS, argb);
                graphics.fill(in, h - in - EDGE / STEPS, w - in, h - in, argb);
                graphics.fill(in, in + EDGE / STEPS, in + EDGE / STEPS, h - in - EDGE / STEPS, argb);
                graphics.fill(w - in - EDGE / STEPS, in + EDGE / STEPS, w - in, h - in - EDGE / STEPS, argb);
            }
            Font font = minecraft.font;
            Component strike = Component.translatable(locked
                    ? "hud.ultimateskyblock.duel.locked" : "hud.ultimateskyblock.duel.strike");
            // OR-ing in 0xFF000000 makes the RGB colour fully opaque.
            graphics.centeredText(font, strike, w / 2, h / 2 - 22, 0xFF000000 | (locked ? GREY : GOLD));
        }

        // One marker per strike below the crosshair: filled for hits, a dash for
        // misses, outlined for the strikes still to come.
        int size = 7;
        int gap = 4;
        // Row width for centring: three strikes give 3 × 7 + 2 × 4 = 29 pixels, so the row starts
        // at w / 2 − 14.
        int total = now.strikes() * size + (now.strikes() - 1) * gap;
        int x = w / 2 - total / 2;
        int y = h / 2 + 12;
        for (int i = 0; i < now.strikes(); i++) {
            int px = x + i * (size + gap);
            if (i < now.hits()) {
                graphics.fill(px, y, px + size, y + size, 0xFFFFC83A);
            } else if (i < now.hits() + now.misses()) {
                // A 2-pixel dash centred in the marker: size 7 spans y + 2 to y + 4.
                graphics.fill(px, y + size / 2 - 1, px + size, y + size / 2 + 1, 0xFF6A6A72);
            } else {
                // The next strike to be taken, the first after hits and misses, is outlined gold
                // while its window glows.
                graphics.outline(px, y, size, size, i == now.hits() + now.misses() && glowing()
                        ? 0xFFFFC83A : 0xFFB0B0B8);
            }
        }
    }
}
