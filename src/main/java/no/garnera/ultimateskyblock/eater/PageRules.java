package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Folklore pages: the book's pure decisions.
 */
public final class PageRules {

    public static final String MARROW = "marrow";
    public static final String RIDDLE = "riddle";
    public static final String LAST = "last";
    /** Hearings needed before the riddle page shows. */
    public static final int RIDDLE_AT = 3;

    public static final String TITLE_UNNAMED = "eater.ultimateskyblock.page.title.unnamed";
    public static final String TITLE_NAMED = "eater.ultimateskyblock.page.title.named";


    private PageRules() {}

    /** The written page for a sign, or empty for the breath. */
    public static Optional<String> line(EaterSigns.Sign sign) {
        // Assumes BREATH is the only sign without a page; for other signs the page id comes from
        // the 1-based ordinal, for example ordinal 0 gives "s1".
        return sign == EaterSigns.Sign.BREATH
                ? Optional.empty()
                : Optional.of("s" + (sign.ordinal() + 1));
    }

    /** A returning page stays once and in order. */
    public static List<String> add(List<String> written, String page) {
        // Duplicates are ignored and the result is always an unmodifiable copy.
        if (written.contains(page)) {
            return List.copyOf(written);
        }
        List<String> next = new ArrayList<>(written);
        next.add(page);
        return List.copyOf(next);
    }

    /** A page that names something the eater heard: "s" followed by a digit. */
    static boolean hearing(String page) {
        // Only the first two characters are checked, so "s12" and "s3x" both count.
        return page.length() >= 2 && page.charAt(0) == 's' && Character.isDigit(page.charAt(1));
    }

    /** The riddle shows once enough hearings are written. */
    public static boolean riddleShows(List<String> written) {
        // Only hearing pages count toward RIDDLE_AT (3); marrow, riddle and last never do.
        return written.stream().filter(PageRules::hearing).count() >= RIDDLE_AT;
    }

    /**
     * The pages in the order they are read: marrow, each written page,
     * riddle, and last while the eater is gone.
     */
    public static List<String> shown(List<String> written, boolean gone) {
        List<String> pages = new ArrayList<>();
        pages.add(MARROW);
        pages.addAll(written);
        if (riddleShows(written)) {
            pages.add(RIDDLE);
        }
        if (gone) {
            pages.add(LAST);
        }
        return List.copyOf(pages);
    }

    /** The named title once summoned, the unnamed one before. */
    public static String title(boolean summonedOnce) {
        return summonedOnce ? TITLE_NAMED : TITLE_UNNAMED;
    }

    /** The component key for a page. */
    public static String key(String page) {
        return "eater.ultimateskyblock.page." + page;
    }
}
