package no.garnera.ultimateskyblock.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.ServerClockManager;

/**
 * Slows the overworld's default clock during the night and puts it back to normal speed by day.
 */
public final class NightClock {

    private NightClock() {
    }

    /**
     * Night on the clock: from dusk up to dawn.
     */
    private static final long DUSK = 13000, DAWN = 23000;
    private static final long DAY = 24000;

    /**
     * The clock rate during the night: half speed.
     */
    public static final float NIGHT_SPEED = 0.5f;

    private static boolean applied;

    /**
     * The rate wanted at the given clock time; the time wraps every day.
     */
    public static float speedAt(long clockTime, float night) {
        // floorMod keeps negative times in 0 to 23999, e.g. -1000 maps to 23000 (day speed).
        long time = Math.floorMod(clockTime, DAY);
        // Night runs from 13000 inclusive to 23000 exclusive, 10000 ticks.
        return (time >= DUSK && time < DAWN) ? night : 1f;
    }

    public static void tick(MinecraftServer server, float nightSpeed) {
        ServerLevel level = server.overworld();
        level.dimensionType().defaultClock().ifPresent(clock -> {
            float want = speedAt(level.getOverworldClockTime(), nightSpeed);
            ServerClockManager manager = level.clockManager();
            // The rate is set only on change, so each tick does not rewrite it.
            if (manager.getInstance(clock).rate() != want) {
                manager.setRate(clock, want);
                // applied tracks whether this class left a non-normal rate, so reset knows to undo
                // it.
                applied = want != 1f;
            }
        });
    }

    /**
     * Puts the clock back to normal speed if this class slowed it.
     */
    public static void reset(MinecraftServer server) {
        // A rate set by anything else is left alone unless this class slowed it.
        if (!applied) return;
        applied = false;
        ServerLevel level = server.overworld();
        level.dimensionType().defaultClock().ifPresent(clock -> {
            var manager = level.clockManager();
            if (manager.getInstance(clock).rate() != 1f) manager.setRate(clock, 1f);
        });
    }

    /**
     * With the rule off, undoes a night-speed rate left on the clock.
     */
    public static void restore(MinecraftServer server, boolean ruleActive) {
        if (ruleActive) return;
        ServerLevel level = server.overworld();
        level.dimensionType().defaultClock().ifPresent(clock -> {
            var manager = level.clockManager();
            // Only a rate equal to NIGHT_SPEED is undone; other custom rates are kept.
            if (manager.getInstance(clock).rate() == NIGHT_SPEED) manager.setRate(clock, 1f);
        });
        applied = false;
    }

}
