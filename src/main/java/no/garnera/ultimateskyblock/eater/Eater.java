package no.garnera.ultimateskyblock.eater;

import java.util.ArrayDeque;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.network.EaterCuePayload;
import no.garnera.ultimateskyblock.network.EaterPagePayload;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Eater's stage machine:
 * {@code UNHEARD → HEARD → ANSWERED → FIGHT → GONE}. {@link Stage#GONE} is
 * absorbing: nothing later rewrites it.
 */
public final class Eater {
    public enum Stage {
        UNHEARD, HEARD, ANSWERED, FIGHT, GONE
    }

    /**
     * The moments that may move the stage; events outside a stage's valid
     * states are ignored.
     */
    public enum Event {
        FIRST_CALL, DRAGON_DIED, SUMMONED, FIGHT_LOST, DIED, LOADED
    }

    private Eater() {
    }

    /** The table as one pure function — {@code GONE} absorbs everything. */
    public static Stage next(Stage stage, Event event) {
        // GONE is checked first so no event, including LOADED, can move out of it.
        if (stage == Stage.GONE) return Stage.GONE;
        return switch (event) {
            case FIRST_CALL -> stage == Stage.UNHEARD ? Stage.HEARD : stage;
            // The path opens whether or not the call was heard first.
            case DRAGON_DIED -> (stage == Stage.UNHEARD || stage == Stage.HEARD)
                    ? Stage.ANSWERED : stage;
            case SUMMONED -> stage == Stage.ANSWERED ? Stage.FIGHT : stage;
            // A lost fight or a load mid-fight falls back to ANSWERED.
            case FIGHT_LOST, LOADED -> stage == Stage.FIGHT ? Stage.ANSWERED : stage;
            // Only death during FIGHT ends the cycle; a death in any earlier stage is ignored.
            case DIED -> stage == Stage.FIGHT ? Stage.GONE : stage;
        };
    }

    public static void register() {
        EaterSeed.register();
        // The start hook runs inside the feature guard under the "eater" name; the stop hook
        // clears per-session caches unconditionally so nothing leaks into the next server.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> Features.guard("eater", () -> loaded(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            EaterSigns.clear();
            ArenaCheck.clear();
        });
    }

    // ── Gating ──────────────────────────────────────────────────────────────

    /** Every hook's guard: flag on and a skyblock world. */
    public static boolean active(MinecraftServer server) {
        return Features.flag("eater") && SkyblockState.isSkyblock(server);
    }

    /** The current stage; an unknown stored name peeks as {@code UNHEARD}. */
    public static Stage stage(MinecraftServer server) {
        try {
            return Stage.valueOf(EaterState.peek(server).data().stage());
        } catch (IllegalArgumentException malformed) {
            return Stage.UNHEARD;
        }
    }

    /** Whether the stage has reached {@code GONE}. */
    public static boolean gone(MinecraftServer server) {
        return stage(server) == Stage.GONE;
    }

    /**
     * The stage machine's only write door. Invalid or duplicate events change
     * nothing (no telemetry); advancing ones persist the new stage, and
     * entering FIGHT or GONE also sends the page to every client.
     */
    public static Stage event(MinecraftServer server, Event event) {
        // The stage is read before the active check so an inactive server still reports the stored
        // stage without writing anything.
        Stage now = stage(server);
        if (!active(server)) return now;
        Stage after = next(now, event);
        // Same stage back means the event was invalid here or a duplicate, so nothing is
        // persisted, beaten or sent.
        if (after == now) return now;
        EaterState.get(server).update(builder -> builder.stage(after));
        // Re-read after the update so the return value and telemetry reflect what was actually
        // stored, not what was asked for.
        Stage saved = stage(server);
        // Telemetry and the page broadcast fire only when the stored stage matches the intended
        // one.
        if (saved == after) {
            switch (after) {
                case HEARD -> Telemetry.beat(server, "eater", 1, null);
                case FIGHT -> Telemetry.beat(server, "eater", 4, null);
                case GONE -> Telemetry.beat(server, "eater", 5, null);
                default -> {
                }
            }
            if (after == Stage.FIGHT || after == Stage.GONE) EaterPage.sendAll(server);
        }
        return saved;
    }

    /**
     * The rule behind {@link #loaded}: a record saved at FIGHT sets its egg to
     * RETURN_DUE and wakes ANSWERED; anything else is returned unchanged.
     */
    static EaterData loadedData(EaterData data) {
        // Only a FIGHT record is rewritten, so a non-FIGHT record comes back as the same instance
        // and the caller's equals check skips the write.
        if (!Stage.FIGHT.name().equals(data.stage())) return data;
        return data.toBuilder()
                .stage(EaterData.loadedStage(data).name())
                .egg(new EaterData.Egg("RETURN_DUE", data.egg().attempts()))
                .build();
    }

    /**
     * On server start, moves a record saved mid-fight back to ANSWERED with
     * its egg due for return, and releases the fight threat.
     */
    static void loaded(MinecraftServer server) {
        if (!active(server)) return;
        EaterData data = EaterState.peek(server).data();
        EaterData fixed = loadedData(data);
        // Writing and releasing the threat happen only when the record changed, so restarts
        // outside a fight touch nothing.
        if (!fixed.equals(data)) {
            EaterState.get(server).update(builder -> builder.stage(fixed.stage()).egg(fixed.egg()));
            Threat.release(server, EaterFight.HOLD);
        }
    }

    // ── The listener surface ────────────────────────────────────────────────

    /**
     * Ping one client to act locally. {@code false} means the cue did not
     * happen (flag off, or a client that cannot receive it). A sent cue's kind
     * is recorded; fog cues also record their argument.
     */
    public static boolean cue(ServerPlayer player, String kind, BlockPos at, int ticks, int arg) {
        if (!active(player.level().getServer())) return false;
        boolean sent = deliver(ServerPlayNetworking.canSend(player, EaterCuePayload.TYPE),
                () -> ServerPlayNetworking.send(player, new EaterCuePayload(kind, at, ticks, arg)));
        // Only delivered cues are recorded; fog cues keep their argument, e.g. "fog:3", while
        // others store just the kind.
        if (sent) synchronized (SENT) {
            // Caps the ring at 256 entries by dropping the oldest before adding.
            if (SENT.size() >= 256) SENT.removeFirst();
            SENT.addLast("fog".equals(kind) ? kind + ":" + arg : kind);
        }
        return sent;
    }

    // ── The listener scene ─────────────────────────────────────────────────

    /** Bounded ring of cue kinds sent this session. */
    private static final java.util.ArrayDeque<String> SENT =
            new java.util.ArrayDeque<>();

    /** Snapshot of {@link #SENT}, newest last. */
    public static java.util.List<String> sentKinds() {
        synchronized (SENT) {
            // Copies under the lock so callers get a stable list while cues keep arriving.
            return java.util.List.copyOf(SENT);
        }
    }

    /** Forget every recorded cue. */
    public static void clearSent() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    /** One Hush cue, lasting the configured number of ticks. */
    public static boolean hush(ServerPlayer player, BlockPos at) {
        return cue(player, "hush", at, SkyblockConfig.get().eaterHushTicks, 0);
    }

    /**
     * Sends one page of lines, capped at 64, to a player's client;
     * {@code false} when inactive or the client cannot receive it.
     */
    public static boolean page(ServerPlayer player, java.util.List<String> lines, String title) {
        if (!active(player.level().getServer())) return false;
        // Lists over 64 lines are cut to the first 64 and copied; shorter lists are passed through
        // as given.
        java.util.List<String> sent = lines.size() > 64
                ? java.util.List.copyOf(lines.subList(0, 64)) : lines;
        return deliver(ServerPlayNetworking.canSend(player, EaterPagePayload.TYPE),
                () -> ServerPlayNetworking.send(player, new EaterPagePayload(sent, title)));
    }

    // ── Client-safe helpers ─────────────────────────────────────────────────

    /**
     * Guarded delivery: a client that cannot receive the packet yields
     * {@code false} and the send is never attempted.
     */
    static boolean deliver(boolean canSend, Runnable send) {
        if (!canSend) {
            return false;
        }
        send.run();
        return true;
    }
}
