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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/**
 * A void squall: a local rain raised by a player at a chosen spot, lasting a configured
 * number of ticks within a configured radius.
 *
 * <p>Server-only. State clears when the server stops.
 */
public final class Squalls {
    /** How often the rain particles are sent, in ticks. */
    private static final int RAIN_TICKS = 3;
    /** How often the distant rain sound plays, in ticks. */
    private static final int SOUND_TICKS = 40;

    public record Squall(ResourceKey<Level> dimension, BlockPos centre, long until, UUID caller, boolean night) {
    }

    /**
     * Touched only from server tick and event callbacks; the plain list is not guarded for other
     * threads.
     */
    private static final List<Squall> SQUALLS = new ArrayList<>();

    private Squalls() {
    }

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Squalls::tick);
        // Clearing on stop keeps squalls from carrying into the next server run in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> SQUALLS.clear());
    }

    /** Whether a catch of this grade calls one. */
    public static boolean calls(int grade, int minGrade) {
        return grade >= minGrade;
    }

    /**
     * Inside a squall, scales the weight by {@code factor} but never below the weight itself.
     * Outside one, returns its input untouched.
     */
    public static int salvageWeight(int weight, boolean inSquall, double factor) {
        // Example: weight 10 with factor 1.5 gives 15; with factor 0.5 it stays 10.
        return inSquall ? Math.max(weight, (int) Math.round(weight * factor)) : weight;
    }

    /** The active squall over this point, if any. */
    public static @Nullable Squall at(ServerLevel level, BlockPos pos) {
        // Expiry uses overworld game time in every dimension, matching the until set in open.
        long now = level.getServer().overworld().getGameTime();
        double radius = SkyblockConfig.get().squallRadius;
        for (Squall squall : SQUALLS) {
            // The first matching squall wins when several overlap; the radius is compared squared.
            if (squall.until > now && squall.dimension.equals(level.dimension()) && squall.centre.distSqr(pos) <= radius * radius) return squall;
        }
        return null;
    }

    /** Whether this point is under a squall. */
    public static boolean inside(ServerLevel level, BlockPos pos) {
        return at(level, pos) != null;
    }

    /**
     * Whether this point is under an active squall that was opened as a night squall.
     */
    public static boolean night(ServerLevel level, BlockPos pos) {
        long now = level.getServer().overworld().getGameTime();
        double radius = SkyblockConfig.get().squallRadius;
        for (Squall squall : SQUALLS) {
            if (squall.night && squall.until > now && squall.dimension.equals(level.dimension()) && squall.centre.distSqr(pos) <= radius * radius) return true;
        }
        return false;
    }

    /** Raises an ordinary (not night) squall. */
    public static Squall open(ServerLevel level, BlockPos centre, UUID caller) {
        return open(level, centre, caller, false);
    }

    public static Squall open(ServerLevel level, BlockPos centre, UUID caller, boolean night) {
        long now = level.getServer().overworld().getGameTime();
        // The centre is made immutable so a mutable position passed in cannot move the squall
        // later.
        var squall = new Squall(level.dimension(), centre.immutable(), now + SkyblockConfig.get().squallTicks, caller, night);
        SQUALLS.add(squall);
        // The caller may be offline, so the player given to telemetry can be null.
        Telemetry.note(level.getServer(), "squall_opened", night ? "night" : "called", level.getServer().getPlayerList().getPlayer(caller));
        level.playSound(null, centre, SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.WEATHER, 1.2F, 0.8F);
        level.sendParticles(ParticleTypes.CLOUD, centre.getX() + 0.5, centre.getY() + 9, centre.getZ() + 0.5, 24, 5, 0.6, 5, 0.01);
        return squall;
    }

    /** Removes every squall. */
    public static void clear() {
        SQUALLS.clear();
    }

    private static void tick(MinecraftServer server) {
        // Nothing to expire or draw when empty.
        if (SQUALLS.isEmpty()) return;
        long now = server.overworld().getGameTime();
        int tick = server.getTickCount();
        // Particles spread over just under half the radius, so they sit well inside the area that
        // counts.
        double spread = SkyblockConfig.get().squallRadius * 0.45;
        var it = SQUALLS.iterator();
        while (it.hasNext()) {
            var squall = it.next();
            var level = server.getLevel(squall.dimension);
            // A squall whose dimension is no longer loaded is dropped, as is an expired one.
            if (squall.until <= now || level == null) {
                // Removing through the iterator avoids a concurrent modification error during the
                // loop.
                it.remove();
                continue;
            }
            double x = squall.centre.getX() + 0.5;
            double y = squall.centre.getY();
            double z = squall.centre.getZ() + 0.5;
            if (tick % RAIN_TICKS == 0) {
                // Rain falling from above, plus splashes at the surface.
                level.sendParticles(ParticleTypes.FALLING_WATER, x, y + 8, z, 24, spread, 3, spread, 0.0);
                level.sendParticles(ParticleTypes.SPLASH, x, y + 0.5, z, 6, spread * 0.5, 0.2, spread * 0.5, 0.05);
            }
            if (tick % SOUND_TICKS == 0) {
                level.playSound(null, squall.centre.above(6), SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.6F, 1.0F);
                level.sendParticles(ParticleTypes.CLOUD, x, y + 11, z, 6, spread * 0.6, 0.4, spread * 0.6, 0.0);
            }
        }
    }
}
