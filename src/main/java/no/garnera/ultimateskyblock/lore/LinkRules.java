package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure cross-reference logic. No Minecraft types. */
public final class LinkRules {

    private LinkRules() {}

    /** A link completes when all of its imprints are present; an empty proof never completes. */
    public static boolean satisfied(Set<String> atoms, List<String> proof) {
        // containsAll on an empty list is true, so the isEmpty check stops an empty proof from
        // completing a link.
        return !proof.isEmpty() && atoms.containsAll(proof);
    }

    /** Links completed by {@code atoms} that are not yet in {@code found}: ids in sorted order. */
    public static List<String> newlyFound(Map<String, List<String>> links, Set<String> atoms, Set<String> found) {
        List<String> out = new ArrayList<>();
        // Sorting the ids makes the output order fixed, whatever the map's own order is.
        for (String id : links.keySet().stream().sorted().toList()) {
            if (found.contains(id)) continue;
            if (satisfied(atoms, links.get(id))) out.add(id);
        }
        return out;
    }

    /** True when the top {@code drawn} cards of the deck include every sherd card, and there is at least one. */
    public static boolean sherdsDrawn(int[] order, int drawn, boolean[] sherd) {
        boolean any = false;
        boolean[] seen = new boolean[sherd.length];
        // drawn is capped at the deck length; each order value must be a valid index into sherd,
        // or this throws.
        for (int i = 0; i < Math.min(drawn, order.length); i++) seen[order[i]] = true;
        for (int card = 0; card < sherd.length; card++) {
            if (!sherd[card]) continue;
            any = true;
            if (!seen[card]) return false;
        }
        // false when no card is a sherd, so a deck without sherds never counts as drawn.
        return any;
    }

    // Atom keys for each kind of imprint.
    public static String kill(String entity) { return "kill:" + entity; }
    public static String sight(String entity) { return "sight:" + entity; }
    public static String caught(String species) { return "catch:" + species; }
    public static String held(String item) { return "held:" + item; }
    public static String dug(String band, int n) { return "dig:" + band + ":" + n; }
    public static String sherds(String band) { return "sherds:" + band; }
}
