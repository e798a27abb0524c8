package no.garnera.ultimateskyblock.client.eater;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.WinScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.fx.CameraShake;
import no.garnera.ultimateskyblock.client.sound.Ambience;
import no.garnera.ultimateskyblock.client.sound.VoidhomeMusic;
import no.garnera.ultimateskyblock.content.ModParticles;
import no.garnera.ultimateskyblock.network.EaterCuePayload;
import no.garnera.ultimateskyblock.network.EaterPagePayload;

import org.jspecify.annotations.Nullable;

/**
 * The client receivers of the Eater set piece: the cues the server sends, the page it hands over,
 * and the ending screen opened at the end of the fight.
 *
 * <p>The ending waits until a world and a player are present and no other screen is open; until
 * then each client tick tries again.
 */
public final class EaterClient {
    /**
     * An empty page stands for "nothing to show", so callers never have to check for null.
     */
    private static EaterPagePayload page = new EaterPagePayload(List.of(), "");
    private static boolean endWaiting;
    /**
     * This is true only while the ending screen's constructor runs, so code called during
     * construction can tell which screen it is building.
     */
    private static boolean making;

    private EaterClient() {}

    public static void register() {
        RisingLight.register();
        ClientTickEvents.END_CLIENT_TICK.register(EaterClient::endTick);
        FogLayer.register();
        ShadowPass.register();

        ClientPlayNetworking.registerGlobalReceiver(EaterCuePayload.TYPE,
                (payload, ctx) -> {
                    // The player is captured on the network thread. A payload that arrives just
                    // before a reconnect is dropped if the client has moved to a new player by the
                    // time the task runs.
                    LocalPlayer to = ctx.player();
                    ctx.client().execute(() -> {
                        if (ctx.client().player == to) {
                            cue(payload);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(EaterPagePayload.TYPE,
                (payload, ctx) -> {
                    LocalPlayer to = ctx.player();
                    ctx.client().execute(() -> {
                        if (ctx.client().player == to) {
                            page = payload;
                        }
                    });
                });
        // This runs on the client thread, like the receivers, so the reset cannot interleave with
        // a page or cue being applied.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            page = new EaterPagePayload(List.of(), "");
            endWaiting = false;
            making = false;
        }));
        // A new connection starts without a page.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                page = new EaterPagePayload(List.of(), ""));
    }

    /** The page the server handed over most recently; empty until the first one arrives. */
    public static EaterPagePayload page() {
        return page;
    }

    /** Plays one server-sent cue for the local player. */
    public static void cue(EaterCuePayload payload) {
        // Fog and shadow are taken first, so the switch below never sees them.
        if (cueFogOrShadow(payload)) {
            return;
        }
        switch (kindOf(payload.kind())) {
            case HUSH -> {
                Ambience.hush(payload.ticks());
                VoidhomeMusic.hush(payload.ticks());
            }
            case SHAKE -> shake(payload);
            case EYE -> eye(payload);
            case LIGHT -> RisingLight.start(payload);
            case END -> end();
            case UNKNOWN -> // A kind this client does not know is logged and otherwise ignored.
                    UltimateSkyblock.LOGGER.debug("Ignoring an eater_cue of an unknown kind: {}", payload.kind());
            default -> {
                // FOG and SHADOW never reach here: cueFogOrShadow has already taken them.
            }
        }
    }

    /**
     * Handles the shadow and fog cues.
     *
     * @return whether the cue was one of those, so that the caller stops there
     */
    static boolean cueFogOrShadow(EaterCuePayload payload) {
        switch (kindOf(payload.kind())) {
            case SHADOW -> ShadowPass.start(payload);
            case FOG -> FogLayer.set(payload);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Spawns the eye particle at the player's eyes, unless a screen is open or there is no world. */
    static void eye(EaterCuePayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || client.gui.screen() != null) {
            return;
        }
        // An arg of 1 asks for reduced flashes even when the player's config does not. The setting
        // reaches the particle as xa, 1.0 or 0.0.
        boolean reduced = payload.arg() == 1 || ClientConfig.get().reduceFlashes;
        Vec3 at = client.player.getEyePosition();
        client.particleEngine.createParticle(ModParticles.EATER_EYE, at.x, at.y, at.z,
                reduced ? 1.0D : 0.0D, 0.0D, 0.0D);
    }

    static void shake(EaterCuePayload payload) {
        CameraShake.shake(1.0F, payload.ticks());
    }

    /** Whether the open screen is the ending screen and reports itself as showing the ending. */
    public static boolean endingOpen() {
        return Minecraft.getInstance().gui.screen() instanceof EndingScreen ending
                && ending.ultimateskyblock$ending();
    }

    /**
     * Whether the ending's screen is being constructed right now. Reading clears the flag, so only
     * the first caller sees it.
     */
    public static boolean takeMaking() {
        boolean was = making;
        making = false;
        return was;
    }

    static void end() {
        // The flag is set before the first try, so a screen that is already open only defers the
        // ending to the tick loop instead of dropping it.
        endWaiting = true;
        openEnding(Minecraft.getInstance());
    }

    private static void endTick(Minecraft client) {
        if (endWaiting) {
            openEnding(client);
        }
    }

    private static void openEnding(Minecraft client) {
        // Each of these is a reason to wait. The ending stays pending and is retried on every
        // client tick until it can open.
        if (!endWaiting || client.level == null || client.player == null || client.gui.screen() != null) {
            return;
        }
        // The flag is cleared before opening, so the ending opens at most once for each END cue.
        endWaiting = false;
        // The making flag covers only the WinScreen constructor. It is cleared straight after, in
        // case nothing called takeMaking.
        making = true;
        WinScreen screen = new WinScreen(true, EaterClient::closeEnding);
        making = false;
        client.gui.setScreen(screen);
    }

    /** Closes the ending screen. */
    private static void closeEnding() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    static Kind kindOf(@Nullable String kind) {
        // Only names listed in KINDS reach valueOf, so an unexpected string cannot throw. Null
        // maps to UNKNOWN.
        if (kind == null || !EaterCuePayload.KINDS.contains(kind)) {
            return Kind.UNKNOWN;
        }
        return Kind.valueOf(kind.toUpperCase(Locale.ROOT));
    }

    enum Kind {
        /**
         * CALL has no branch in cue and falls to the default, where it is ignored.
         */
        HUSH, CALL, SHAKE, SHADOW, EYE, FOG, LIGHT, END, UNKNOWN
    }
}
