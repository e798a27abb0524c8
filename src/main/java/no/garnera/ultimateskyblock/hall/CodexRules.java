package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The shelf's category order, each with the icon that seals it. Static data; no Minecraft. */
public final class CodexRules {

    /**
     * The order is the shelf order: index i here pairs with ICONS at i and with the i-th codex
     * shelf.
     */
    public static final List<String> CATEGORIES = List.of(
            "building_blocks", "colored_blocks", "natural_blocks", "functional_blocks",
            "redstone_blocks", "tools_and_utilities", "combat", "food_and_drinks",
            "ingredients", "treasures");

    /**
     * Must stay the same length and order as CATEGORIES, since lookups share the index.
     */
    public static final List<String> ICONS = List.of(
            "minecraft:bricks",
            "minecraft:red_wool",
            "minecraft:grass_block",
            "minecraft:crafting_table",
            "minecraft:redstone",
            "minecraft:iron_pickaxe",
            "minecraft:iron_sword",
            "minecraft:bread",
            "minecraft:glowstone_dust",
            "minecraft:heart_of_the_sea");

    private CodexRules() {}

    /** The shelf a category lands on, or -1 for a category with no place in the codex. */
    public static int shelf(String category) {
        return CATEGORIES.indexOf(category);
    }

    /** The icon that seals a category, or "" for one outside the codex. */
    public static String icon(String category) {
        int i = shelf(category);
        return i < 0 ? "" : ICONS.get(i);
    }

    /** The shelves of sealed categories that don't show their icon. Empty while the
     *  gallery is not standing. */
    public static List<Integer> missing(Set<String> sealed, List<String> onShelf, boolean standing) {
        List<Integer> out = new ArrayList<>();
        if (!standing) return out;
        for (int i = 0; i < CATEGORIES.size(); i++) {
            // onShelf must have one entry per category in the same order, or get(i) fails or
            // compares the wrong shelf.
            if (sealed.contains(CATEGORIES.get(i)) && !ICONS.get(i).equals(onShelf.get(i))) {
                out.add(i);
            }
        }
        return out;
    }
}
