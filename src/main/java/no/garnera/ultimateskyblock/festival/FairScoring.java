package no.garnera.ultimateskyblock.festival;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure scoring rules for the fair: what is scored is variety, not the items themselves.
 */
public final class FairScoring {
    /** The fair categories, in the order they are tried when classifying an item. */
    public static final List<String> CATEGORIES = List.of(
            "crafted", "kept", "caught", "found", "tended", "grown");

    /**
     * Only the first MOST_ITEMS entries in list order are scored; later items are ignored.
     */
    public static final int MOST_ITEMS = 9;
    public static final int PER_CATEGORY = 5;

    /** @param id       the item's registry id
     *  @param category a {@link #CATEGORIES} entry, or "" for an untagged item */
    public record Item(String id, String category) {}

    private FairScoring() {
    }

    /**
     * The first category, in {@link #CATEGORIES} order, that the item's tags contain;
     * a named item also counts as "kept". Returns "" when nothing matches.
     */
    public static String categoryOf(java.util.Set<String> tags, boolean named) {
        for (String category : CATEGORIES) {
            if (tags.contains(category) || (category.equals("kept") && named)) return category;
        }
        return "";
    }

    /** Only the first nine items count: each distinct category is worth five, and each
     * distinct item beyond the number of categories one more. */
    public static int score(List<Item> items) {
        var kinds = new HashSet<String>();
        var categories = new HashSet<String>();
        // subList bounds keep short lists whole: with four items it takes four, with twelve it
        // takes nine.
        for (Item item : items.subList(0, Math.min(MOST_ITEMS, items.size()))) {
            kinds.add(item.id());
            // Untagged items add to variety but never to categories.
            if (!item.category().isEmpty()) categories.add(item.category());
        }
        // Example: nine items, seven distinct ids, three categories gives 5*3 + (7-3) = 19; max
        // keeps the bonus from going negative.
        return PER_CATEGORY * categories.size() + Math.max(0, kinds.size() - categories.size());
    }

    /** Thresholds ascend. -1 means no threshold was reached; otherwise the last one reached. */
    public static int tier(int score, int[] thresholds) {
        // Every threshold is checked, so with unsorted thresholds the last index reached wins
        // rather than the highest value.
        int tier = -1;
        for (int i = 0; i < thresholds.length; i++) {
            if (score >= thresholds[i]) tier = i;
        }
        return tier;
    }

    /**
     * How many of {@code add} stamps fit into a holder of {@code size} that already
     * holds {@code held}; never negative.
     */
    public static int stampsThatFit(int held, int add, int size) {
        // Example: held 7, add 5, size 10 gives 3; a full or overfull holder gives 0.
        return Math.max(0, Math.min(add, size - held));
    }
}
