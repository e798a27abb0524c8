package no.garnera.ultimateskyblock.lore;

import org.jspecify.annotations.Nullable;

/** Pure lore/dig rules: dig-card naming, notable loot and record duration. */
public final class DigRules {
    /** 5 minutes at 20 ticks/second. */
    public static final int RECORD_TICKS = 6000;

    private DigRules() {
    }

    /** A dig card's name: the letter id if there is one, else the item path without a pottery-sherd suffix. */
    public static String cardName(final String itemPath, @Nullable final String letterId) {
        // An empty letter id is treated like null and falls through to the item path.
        if (letterId != null && !letterId.isEmpty()) {
            return letterId; // a recovered letter names itself
        }
        final String suffix = "_pottery_sherd";
        // "archer_pottery_sherd" gives "archer"; any other path comes back unchanged.
        return itemPath.endsWith(suffix) ? itemPath.substring(0, itemPath.length() - suffix.length()) : itemPath;
    }

    /** Notable dig loot: pottery sherds, the letter item and written books. */
    public static boolean notable(final String itemId) {
        return itemId.endsWith("_pottery_sherd")
                || itemId.equals("ultimateskyblock:letter")
                || itemId.equals("minecraft:written_book");
    }

    /** Only a genuine loss: removed, with a non-empty stack, and not into the void. */
    public static boolean lost(final boolean removed, final boolean stackEmpty, final boolean inVoid) {
        // Items that fall into the void, and empty stacks, are not counted as lost.
        return removed && !stackEmpty && !inVoid;
    }
}
