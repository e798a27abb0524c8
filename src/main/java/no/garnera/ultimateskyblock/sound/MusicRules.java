package no.garnera.ultimateskyblock.sound;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;

/**
 * Pure rules for the shipped music: which track may play, and when.
 */
public final class MusicRules {
    // Every track the pack ships.
    public static final String ISLAND_DAY = "music.island_day";
    public static final String ISLAND_NIGHT = "music.island_night";
    public static final String DROWNED_HALL = "music.drowned_hall";
    public static final String RED_MOON = "music.red_moon";
    public static final String POST_VISITOR = "music.post_visitor";
    public static final String THE_DEEP = "music.the_deep";
    public static final String ROOM_RESTORED = "music.room_restored";
    public static final String HOMECOMING = "music.homecoming";
    public static final String FIRST_LIGHT = "music.first_light";
    public static final String SAPLINGS = "music.saplings";
    public static final String STARS_BELOW = "music.stars_below";
    public static final String EMBER_WATCH = "music.ember_watch";
    public static final String VOID_WIND = "music.void_wind";
    public static final String COBBLESTONE = "music.cobblestone";
    public static final String DRIFTWOOD_WALTZ = "music.driftwood_waltz";
    public static final String FAR_ISLETS = "music.far_islets";
    public static final String BELOW = "music.below";
    /**
     * Every track the pack ships; MusicTracks registers one sound event per entry, so a track
     * missing from this list has no event.
     */
    public static final List<String> SHIPPED = List.of(ISLAND_DAY, ISLAND_NIGHT, DROWNED_HALL, RED_MOON,
            POST_VISITOR, THE_DEEP, ROOM_RESTORED, HOMECOMING, FIRST_LIGHT, SAPLINGS, STARS_BELOW, EMBER_WATCH,
            VOID_WIND, COBBLESTONE, DRIFTWOOD_WALTZ, FAR_ISLETS, BELOW);

    /** The tracks that ride an event rather than a place. */
    public static final List<String> MOMENTS = List.of(ROOM_RESTORED, HOMECOMING, BELOW);

    /** No new track starts within this many ticks of the last one's start. */
    public static final int WINDOW_TICKS = 12000;

    /** Minimum ticks between two moments. */
    public static final int MOMENT_SPACING_TICKS = 2400;

    /**
     * Ticks a pending moment waits before it plays.
     */
    public static final int MOMENT_WAIT_TICKS = 600;

    /** Share of rolls that play an island track. */
    public static final double ISLAND_SHARE = 2.0 / 3.0;

    /**
     * Island pools; islandTracks keeps this order, and islandTrack picks from it by position.
     */
    private static final List<String> DAY_SONGS = List.of(
            ISLAND_DAY, FIRST_LIGHT, SAPLINGS, COBBLESTONE, DRIFTWOOD_WALTZ);
    private static final List<String> NIGHT_SONGS = List.of(ISLAND_NIGHT, STARS_BELOW, EMBER_WATCH);
    private static final List<String> ANY_SONGS = List.of(VOID_WIND, FAR_ISLETS);

    /** Bounds, in ticks, of the wait before the red moon track starts. */
    public static final int RED_MOON_GAP_MIN = 400;

    public static final int RED_MOON_GAP_MAX = 1200;

    /** Music ducks to about this share of its volume while a voice speaks. */
    public static final float DUCK = 0.316f;

    /** The duck arrives fast. */
    public static final int DUCK_DOWN_TICKS = 20;

    /** Coming back takes its time. */
    public static final int DUCK_UP_TICKS = 40;

    /** Ticks for a track to fade out: three seconds. */
    public static final int FADE_OUT_TICKS = 60;

    /** Ticks for the finale to fade out: two seconds. */
    public static final int FINALE_FADE_TICKS = 40;

    private MusicRules() {
    }

    /**
     * Place facts for one tick, in the order placeTrack checks them.
     */
    public record Facts(boolean redMoon, boolean hall, boolean postVisitor, boolean deep, boolean night) {
    }

    /** Whether the mod's music may play at all. */
    public static boolean eligible(boolean option, boolean skyblock, boolean overworld, boolean replaces,
            boolean underwater, boolean creative) {
        // Any single false gate silences the mod's music.
        return option && skyblock && overworld && !replaces && !underwater && !creative;
    }

    /** The place track with first claim, or an empty string for the island. */
    public static String placeTrack(Facts f, Collection<String> shipped) {
        // First match wins: red moon, then hall, then post visitor, then the deep at night; a
        // track absent from shipped is skipped.
        if (f.redMoon() && shipped.contains(RED_MOON)) {
            return RED_MOON;
        }
        if (f.hall() && shipped.contains(DROWNED_HALL)) {
            return DROWNED_HALL;
        }
        if (f.postVisitor() && shipped.contains(POST_VISITOR)) {
            return POST_VISITOR;
        }
        if (f.deep() && f.night() && shipped.contains(THE_DEEP)) {
            return THE_DEEP;
        }
        return "";
    }

    /** The shipped island tracks for day or night, followed by those for any time. */
    public static List<String> islandTracks(boolean night, Collection<String> shipped) {
        return Stream.concat((night ? NIGHT_SONGS : DAY_SONGS).stream(), ANY_SONGS.stream())
                .filter(shipped::contains)
                .toList();
    }

    /** The island track to play: the available tracks, less the one just
     * heard, picked by the roll scaled over the island share. Empty if none
     * is left. */
    public static String islandTrack(boolean night, Collection<String> shipped, String last, double roll) {
        // Dropping the last track avoids a repeat; with only one track available and that one just
        // heard, the pool is empty.
        List<String> pool = islandTracks(night, shipped).stream().filter(id -> !id.equals(last)).toList();
        if (pool.isEmpty()) {
            return "";
        }
        // The roll is below ISLAND_SHARE here, so roll / share lies in [0, 1). With 6 tracks, roll
        // 0.5 gives floor(0.75 * 6) = 4; min guards a roll at or past the share.
        return pool.get(Math.min(pool.size() - 1, (int) Math.floor(roll / ISLAND_SHARE * pool.size())));
    }

    /** Whether the last track started long enough ago; a negative start means
     * none has played yet. */
    public static boolean windowClear(long now, long lastStart) {
        // A negative lastStart means nothing has played yet. With WINDOW_TICKS of 12000, a track
        // at tick 1000 allows the next one from tick 13000.
        return lastStart < 0L || now - lastStart >= WINDOW_TICKS;
    }

    /** The track to begin this tick, or an empty string. A place track beats
     * the island tracks. */
    public static String slot(
            Facts f, Collection<String> shipped, long now, long lastStart, String last, double roll) {
        if (!windowClear(now, lastStart)) {
            return "";
        }
        String place = placeTrack(f, shipped);
        if (!place.isEmpty()) {
            // A place track never restarts right after itself, and then the island tracks do not
            // play in its place either.
            return place.equals(last) ? "" : place;
        }
        // One in three times nothing plays.
        return roll >= ISLAND_SHARE ? "" : islandTrack(f.night(), shipped, last, roll);
    }

    /** Whether enough ticks have passed since the last moment; a negative
     * value means none has played yet. */
    public static boolean momentAllowed(long now, long lastMoment) {
        // With 2400 spacing, a moment at tick 100 allows the next one from tick 2500.
        return lastMoment < 0L || now - lastMoment >= MOMENT_SPACING_TICKS;
    }

    /** Ticks to wait before the red moon track, or -1 for none. Only a wait
     * shorter than the given gap is returned. */
    public static int redMoonGap(
            boolean began, boolean playing, int gap, long now, long lastStart, Collection<String> shipped, double roll) {
        // Only once the moon has begun, while no red moon track plays and the window is clear.
        if (!began || playing || !windowClear(now, lastStart) || !shipped.contains(RED_MOON)) {
            return -1;
        }
        // Roll in [0, 1) maps across 400..1200 inclusive, e.g. roll 0.5 gives 400 + floor(0.5 *
        // 801) = 800; the clamp keeps a roll of 1.0 at 1200.
        int want = RED_MOON_GAP_MIN + (int) Math.floor(roll * (RED_MOON_GAP_MAX - RED_MOON_GAP_MIN + 1));
        want = Math.min(RED_MOON_GAP_MAX, Math.max(RED_MOON_GAP_MIN, want));
        // A wait at or beyond the given gap returns -1.
        return want < gap ? want : -1;
    }

    /** All gates for the finale music. */
    public static boolean finale(boolean eaterBar, boolean skyblock, boolean overworld, boolean option) {
        return eaterBar && skyblock && overworld && option;
    }

    /** The finale track as music that replaces the current music. */
    public static Music finaleMusic() {
        // Delays of 0 and true to replace the music currently playing, so the finale starts at
        // once.
        return new Music(
                Holder.direct(SoundEvent.createVariableRangeEvent(
                        Identifier.fromNamespaceAndPath("ultimateskyblock", BELOW))),
                0,
                0,
                true);
    }

    /** Keys a run by its series and its number in the series. */
    public static String runKey(String series, int run) {
        // Series and run joined by "#", e.g. "main#3".
        return series + "#" + run;
    }

    /** Whether the stored run key differs from the current run. */
    public static boolean firstInRun(String stored, String run) {
        // An empty stored key never matches a run key, since every key holds "#".
        return !stored.equals(run);
    }

    /** Whether the moment was heard this run; without a stored key the legacy
     * flag decides. */
    public static boolean heardInRun(String stored, boolean legacyFlag, String run) {
        // The legacy flag counts only when no key is stored; once a key exists, only an exact
        // match counts.
        return stored.isEmpty() ? legacyFlag : stored.equals(run);
    }

    /** One client tick of the music volume, ducking while a voice speaks and
     * recovering otherwise. */
    public static float duckStep(float current, boolean voice) {
        if (voice) {
            // Steps (1 - 0.316) / 20 ≈ 0.034 per tick, so full volume reaches the floor in 20
            // ticks; the floor is DUCK.
            return Math.max(DUCK, current - (1.0f - DUCK) / DUCK_DOWN_TICKS);
        }
        // Recovery takes 40 ticks at half the ducking rate and stops at 1.0.
        return Math.min(1.0f, current + (1.0f - DUCK) / DUCK_UP_TICKS);
    }

    /** One tick of a fade-out: three seconds to silence. */
    public static float fadeStep(float current) {
        // Falls by 1/60 per tick: from full volume, silent after 60 ticks.
        return Math.max(0.0f, current - 1.0f / FADE_OUT_TICKS);
    }

    /** One tick of the finale's fade-out: two seconds to silence. */
    public static float finaleFadeStep(float current) {
        // Falls by 1/40 per tick: from full volume, silent after 40 ticks.
        return Math.max(0.0f, current - 1.0f / FINALE_FADE_TICKS);
    }
}
