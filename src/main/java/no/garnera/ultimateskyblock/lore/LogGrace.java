package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The novice-grace ladder: page triggers relative to each letter's home tier. */
public final class LogGrace {
    /**
     * At this tier, due() ignores the offsets and posts every page that is still pending.
     */
    public static final int DRAGON = 7;
    private static final List<String> ORDER = List.of("log_sea", "log_warden", "log_pit", "log_frame");

    private LogGrace() {}

    /** The tier a letter of this home tier surfaces at, given the configured offset. */
    public static int trigger(int homeTier, int graceTiers) {
        // Negative offsets count as 0 and the result is capped at 7; for example home 5 with
        // offset 4 gives 7, and home 2 with offset -1 gives 2.
        return Math.min(DRAGON, homeTier + Math.max(0, graceTiers));
    }

    /** The pages to post when a team reaches {@code tier}: never found, never graced; all of them at the dragon tier. */
    public static List<String> due(int tier, int graceTiers, Set<String> found, Set<String> graced) {
        List<String> pages = new ArrayList<>();
        for (String id : ORDER) {
            if (found.contains(id) || graced.contains(id)) continue;
            // MOVED must hold every id in ORDER; a missing one yields null, and unboxing it
            // throws.
            if (tier != DRAGON && trigger(LetterRules.MOVED.get(id), graceTiers) > tier) continue;
            pages.add(id);
        }
        return pages;
    }
}
