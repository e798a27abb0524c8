package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Letter ids, decks and page rules for lore letters.
public final class LetterRules {
    private LetterRules() {}

    /// Letter ids that count as found lore.
    public static final Set<String> FOUND = Set.of(
            "log_sea", "log_warden", "log_pit", "log_frame", "rell_list", "rell_tally",
            "wick_page_1", "wick_page_2", "wick_page_3", "scrap_lake_folk", "scrap_road_builders",
            "scrap_miners", "scrap_marsh_witches", "scrap_tenders", "scrap_tide_keepers",
            "scrap_quiet_ones", "scrap_nether_wardens", "heard_lake_folk", "heard_road_builders",
            "heard_miners", "heard_marsh_witches", "heard_tenders", "heard_tide_keepers",
            "heard_quiet_ones", "heard_nether_wardens", "writer_last", "wick_page_4");

    private static final Set<String> HEARD = Set.of(
            "heard_lake_folk", "heard_road_builders", "heard_miners", "heard_marsh_witches",
            "heard_tenders", "heard_tide_keepers", "heard_quiet_ones", "heard_nether_wardens",
            "ness_heard", "mira_heard", "pell_heard");

    /// Whether the id is a heard letter.
    public static boolean isHeard(String id) {
        return HEARD.contains(id);
    }

    /// Generation 3 for found letters, 0 for anything else.
    public static int generation(String id) {
        return FOUND.contains(id) ? 3 : 0;
    }

    public static final Map<String, Integer> MOVED = Map.of(
            "log_sea", 2, "log_warden", 4, "log_pit", 5, "log_frame", 6);

    /// First page index per letter when read in the world; others start at 0.
    private static final Map<String, Integer> FIRST = Map.of("tier6", 1);

    /// Page count per letter when read outside the world; others use the given count.
    private static final Map<String, Integer> FULL = Map.of(
            "tier2", 3, "tier4", 2, "tier5", 2, "tier6", 2);

    /**
     * Every chest deck is also a lore deck, and flotsam is a lore deck only.
     */
    public static final Set<String> CHEST_DECKS = Set.of("fortress", "shore");

    public static final Set<String> LORE_DECKS = Set.of("flotsam", "fortress", "shore");

    /// Translation keys for a letter's pages: in the world the first page comes from FIRST, elsewhere the count from FULL.
    public static List<String> pageKeys(String id, int pages, boolean inWorld) {
        // For tier6 with 2 pages, the in-world keys are pages 1 and 2 and the outside keys are 0
        // and 1. For tier2 outside, the keys are 0 to 2 whatever pages says.
        int first = inWorld ? FIRST.getOrDefault(id, 0) : 0;
        // A count of 0 or less gives an empty list.
        int count = inWorld ? pages : FULL.getOrDefault(id, pages);
        List<String> keys = new ArrayList<>();
        for (int page = first; page < first + count; page++)
            keys.add("chronicle.ultimateskyblock." + id + "." + page);
        return keys;
    }

    /// Wick pages have their own cue; every other letter uses the found cue.
    public static String cue(String id) {
        // This is a prefix match, so any id starting "wick_page_" gets the wick cue.
        return id.startsWith("wick_page_") ? "wick.trace" : "letter.found";
    }
}
