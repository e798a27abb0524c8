package no.garnera.ultimateskyblock.eater;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * "Quieter here": a quiet window of random length, announced once, and a
 * three-cue MINOR stream walking from the hook toward the player.
 */
public final class Quiet {

    /** The walking stream, beat by beat. */
    static final int CUES = 3;

    private static final Map<UUID, Integer> STREAM = new ConcurrentHashMap<>();

    private Quiet() {}

    /**
     * Open (or extend) the quiet window and start the walking stream
     * from {@code hook} toward the player.
     */
    public static void start(ServerPlayer player, FishingHook hook) {
        ServerLevel level = player.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        long now = level.getGameTime();
        long existing = EaterSigns.quietUntil(player);
        // Never shortens an open window; the longer end wins.
        long until = Math.max(existing, CallRules.quietUntil(now,
                level.getRandom().nextDouble(),
                cfg.eaterQuietMinTicks, cfg.eaterQuietMaxTicks));
        EaterSigns.setQuietUntil(player.getUUID(), until);
        // No new announcement while an existing window is still open.
        if (existing <= now) { // announce only when a new window opens
            Overlay.sendQueued(player, Component.translatable("eater.ultimateskyblock.quiet"));
        }
        // Resets the stream to three beats even if one was already running.
        STREAM.put(player.getUUID(), CUES);
        step(player, hook);
        EaterSigns.occur(level, EaterSigns.Sign.FISH_FLEE, player, hook.blockPosition());
    }

    /** One beat of the stream: a point between the hook and the player's eyes. */
    static void step(ServerPlayer player, FishingHook hook) {
        Integer left = STREAM.get(player.getUUID());
        if (left == null) {
            return;
        }
        // Stops when the hook is gone or the window has closed.
        if (hook == null || hook.isRemoved() || left <= 0
                || EaterSigns.quietUntil(player) <= player.level().getGameTime()) {
            STREAM.remove(player.getUUID()); // hauled in, or the window closed: silence
            return;
        }
        int done = CUES - left;
        Vec3 from = hook.position();
        Vec3 to = player.getEyePosition();
        // Linear point from the hook toward the eyes: beats land at 0, 1/3 and 2/3 of the way,
        // never at the player.
        BlockPos at = BlockPos.containing(from.add(to.subtract(from).scale(done / (double) CUES)));
        Signals.emitTo(player, at, Signals.Tier.MINOR, Signals.cue("eater.quiet"));
        if (left == 1) {
            STREAM.remove(player.getUUID());
        } else {
            STREAM.put(player.getUUID(), left - 1);
        }
    }

    /** Forget one player's stream. */
    static void forget(UUID player) {
        STREAM.remove(player);
    }

    /** Forget all streams. */
    static void clear() {
        STREAM.clear();
    }
}
