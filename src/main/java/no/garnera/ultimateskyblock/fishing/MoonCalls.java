package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.sound.Sfx;

import org.jspecify.annotations.Nullable;

/**
 * Moon calls: a sphere around a centre, owned by its caller, that lasts until a given game time.
 *
 * Server-side and in-memory only: calls are cleared when the server stops.
 */
public final class MoonCalls {
    /**
     * Rings are drawn on server ticks where getTickCount is a multiple of this, every half second
     * at 20 ticks per second.
     */
    private static final int RING_TICKS = 10; // how often the ring is drawn
    private static final int RING_POINTS = 16;

    /** One open call: where it stands, how far it reaches, until when, and whose it is. */
    public record Call(ResourceKey<Level> dimension, BlockPos centre, int radius, long until, UUID caller) {}

    private static final List<Call> CALLS = new ArrayList<>();

    private MoonCalls() {}

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(MoonCalls::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CALLS.clear());
    }

    /** The live call covering a block right now, if any. */
    public static @Nullable Call at(ServerLevel level, BlockPos pos) {
        // The Overworld clock is used in every dimension, so open, at and tick all agree on
        // expiry.
        long now = level.getServer().overworld().getGameTime();
        for (Call c : CALLS) {
            if (c.until > now && c.dimension.equals(level.dimension())
                    && c.centre.distSqr(pos) <= (double) c.radius * c.radius) return c;
        }
        return null;
    }

    public static boolean inside(ServerLevel level, BlockPos pos) {
        return at(level, pos) != null;
    }

    /** Open a call for {@code durationTicks}, with its sound and signal. */
    public static Call open(ServerLevel level, BlockPos centre, UUID caller, int radius, int durationTicks) {
        long now = level.getServer().overworld().getGameTime();
        // Radius and duration are raised to at least 1, so a call always covers its centre for at
        // least one tick.
        Call call = new Call(level.dimension(), centre.immutable(), Math.max(1, radius),
                now + Math.max(1, durationTicks), caller);
        CALLS.add(call);
        level.playSound(null, centre, Sfx.MOON_CALL,
                SoundSource.AMBIENT, 1.0f, 1.0f);
        Signals.emit(level, centre,
                Signals.Tier.MAJOR,
                Signals.cue("moon.call"));
        return call;
    }

    public static void clear() {
        CALLS.clear();
    }

    /** Drops expired calls, and every {@link #RING_TICKS} draws a turning ring of signals and
     * particles around each live one. */
    private static void tick(MinecraftServer server) {
        if (CALLS.isEmpty()) return;
        long now = server.overworld().getGameTime();
        boolean ring = server.getTickCount() % RING_TICKS == 0;
        Iterator<Call> it = CALLS.iterator();
        while (it.hasNext()) {
            Call c = it.next();
            ServerLevel level = server.getLevel(c.dimension);
            // Calls in a dimension that is not loaded are dropped, not kept waiting.
            if (c.until <= now || level == null) {
                it.remove();
                continue;
            }
            if (!ring) continue;
            // The phase turns one radian per... actually one degree per game tick, wrapping every
            // 360 ticks, so the ring appears to rotate.
            double phase = (now % 360) * Math.PI / 180;
            // The drawn ring is capped at 6.4 blocks across all radii, smaller than larger calls
            // actually reach.
            double r = Math.min(c.radius, 8) * 0.8;
            for (int i = 0; i < RING_POINTS; i++) {
                double a = phase + 2 * Math.PI * i / RING_POINTS;
                Signals.emit(level,
                        BlockPos.containing(c.centre.getX() + 0.5 + Math.cos(a) * r,
                                c.centre.getY() + 0.5, c.centre.getZ() + 0.5 + Math.sin(a) * r),
                        Signals.Tier.NOTABLE,
                        Signals.cue("moon.ring"));
            }
            level.sendParticles(ParticleTypes.WHITE_ASH,
                    c.centre.getX() + 0.5, c.centre.getY() + 2, c.centre.getZ() + 0.5, 4, 1.5, 1.0, 1.5, 0.0);
        }
    }
}
