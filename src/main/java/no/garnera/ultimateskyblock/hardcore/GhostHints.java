package no.garnera.ultimateskyblock.hardcore;

import org.jspecify.annotations.Nullable;

/**
 * Which Hints concept to show when a player becomes a ghost. Pure policy, with no
 * Minecraft types. At most one concept is returned per death.
 */
public final class GhostHints {
    private GhostHints() {}

    /**
     * @return the Hints concept id for this death, or {@code null} for none. When no
     *         wakes are possible, the final concept is shown only if haunts are allowed.
     */
    @Nullable
    public static String trigger(final int livingCrew, final boolean kept, final boolean solo, final boolean beaconOn) {
        // A solo ghost gets the final concept only when the beacon is on; crew size and the kept
        // wake do not matter then.
        if (solo) {
            return beaconOn ? "became_ghost_final" : null;
        }
        return trigger(livingCrew, kept);
    }

    /**
     * @return {@code "became_ghost"} while crewmates live, {@code "became_ghost_kept"} when
     *         a kept wake applies, otherwise {@code null}.
     */
    @Nullable
    public static String trigger(final int livingCrew, final boolean wakeOffered) {
        // Any living crewmate wins over the kept wake.
        if (livingCrew > 0) {
            return "became_ghost";
        }
        return wakeOffered ? "became_ghost_kept" : null;
    }
}
