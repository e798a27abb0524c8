/*
 * Turns an ambition's title and steps into text lines: the title first, then one line per step
 * marked [x] or [ ].
 */
package no.garnera.ultimateskyblock.ambition;

import java.util.ArrayList;
import java.util.List;

/** The pure rendering of an ambition's book page. */
public final class AmbitionBook {

    private AmbitionBook() {}

    /**
     * done needs an entry for every step index.
     */
    public static List<String> lines(String title, List<String> steps, List<Boolean> done) {
        List<String> out = new ArrayList<>();
        out.add(title);
        for (int i = 0; i < steps.size(); i++) {
            out.add((done.get(i) ? "[x] " : "[ ] ") + steps.get(i));
        }
        return out;
    }
}
