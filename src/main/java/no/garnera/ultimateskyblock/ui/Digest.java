package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The crew-count line on the note: which systems the crew has passed. */
public final class Digest {

    /** The fixed characters around the word list: "Your crew has: . Press K for the Guide." */
    static final int LINE_FIXED = "Your crew has: . Press K for the Guide.".length();

    /** System id to the word this line shows for it, in display order. */
    public static final Map<String, String> WORDS = new LinkedHashMap<>();

    static {
        WORDS.put("generator", "stone");
        WORDS.put("fishing", "fishing");
        WORDS.put("skills", "skills");
        WORDS.put("visitors", "visitors");
        WORDS.put("hunt", "contracts");
        WORDS.put("hall", "hall");
        WORDS.put("homes", "homes");
        WORDS.put("raids", "raids");
        WORDS.put("bosses", "bosses");
        WORDS.put("islets", "islets");
        WORDS.put("works", "works");
        WORDS.put("charters", "charters");
        WORDS.put("festivals", "festivals");
        WORDS.put("oaths", "oaths");
        WORDS.put("pacts", "pacts");
    }

    private Digest() {}

    /** The digest word list: every passed system it knows, within {@code max} and the line budget.
     *  {@code passedSystems} is matched by id or by word. */
    public static List<String> words(Set<String> passedSystems, int max, int lineLimit) {
        List<String> out = new ArrayList<>();
        for (var e : WORDS.entrySet()) {
            // The max limit is checked before adding, so later matches are skipped without ending
            // the loop; the output keeps the WORDS order, not the set's order.
            if ((passedSystems.contains(e.getKey()) || passedSystems.contains(e.getValue()))
                    && out.size() < max)
                out.add(e.getValue());
        }
        while (out.size() > 1 && lineLength(out) > lineLimit) out.remove(out.size() - 1);
        // Trailing words are dropped until the line fits, but at least one word always stays, even
        // if it alone runs past lineLimit.
        return out;
    }

    static int lineLength(List<String> words) {
        // For example, ["stone", "hall"] joins to "stone, hall", which is 11 characters added to
        // LINE_FIXED.
        return LINE_FIXED + String.join(", ", words).length();
    }
}
