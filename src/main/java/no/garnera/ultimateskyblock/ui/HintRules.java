package no.garnera.ultimateskyblock.ui;

import java.util.function.Predicate;

/** Pacing rules for hints. Pure. */
public final class HintRules {
    /** A hint left uncompleted this long stops counting against the open-hint cap. */
    public static final long OPEN_TICKS = 216_000L; // 3 hours

    /** The config knobs, gathered so the rules stay a pure function of state and config. */
    public record Config(boolean enabled, int gapTicks, int maxShows, int repeatAfterTicks, int perHour, int maxOpen) {}

    private HintRules() {}

    /** May the hint for this trigger fire now? */
    public static boolean mayShow(HintState state, String triggerId, long gameTick, Config cfg) {
        if (!cfg.enabled()) return false;
        if (state.done().contains(triggerId)) return false;
        int shows = state.shows().getOrDefault(triggerId, 0);
        // Once the show cap is reached the hint never fires again unless the state is reset.
        if (shows >= cfg.maxShows()) return false; // soft cap met
        // A never-shown hint gets a far-past tick, halved so gameTick minus it cannot overflow.
        long last = state.last().getOrDefault(triggerId, Long.MIN_VALUE / 2);
        // A repeat waits the configured gap since its own last show; a last tick in the future is
        // ignored rather than blocking forever.
        if (shows >= 1 && last <= gameTick && gameTick - last < cfg.repeatAfterTicks()) return false;
        // Only a hint that has never shown is held back by the open-hint cap; repeats of open
        // hints may still fire.
        if (shows == 0 && state.open(gameTick) >= cfg.maxOpen()) return false; // too many hints in flight
        // A global spacing between any two hints, skipped when lastAny is ahead of the current
        // tick.
        if (state.lastAny() <= gameTick && gameTick - state.lastAny() < cfg.gapTicks()) return false;
        // Counts shows in the past 72,000 ticks, one hour at 20 ticks a second.
        long inHour = state.recent().stream()
                .filter(t -> t <= gameTick && gameTick - t < 72_000L)
                .count();
        return inHour < cfg.perHour();
    }

    /** Rule-gated plus that hint's authored requirements all holding. */
    public static boolean mayShow(
            HintState state, String triggerId, long gameTick, Config cfg, Predicate<String> requirementsHeld) {
        // A trigger absent from the table has no requirements and falls through to the pacing
        // rules alone.
        HintDef def = HintTable.get().get(triggerId);
        if (def != null) {
            for (String requirement : def.requires()) {
                if (!requirementsHeld.test(requirement)) return false;
            }
        }
        return mayShow(state, triggerId, gameTick, cfg);
    }
}
