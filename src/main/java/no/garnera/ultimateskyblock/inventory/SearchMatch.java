package no.garnera.ultimateskyblock.inventory;

/**
 * Inventory-search matching as a pure function. Plain containment cannot throw on any query.
 *
 * <p>Each word stands on its own; all of them must appear, case-insensitively, in the name or the
 * item&rsquo;s id (namespace dropped, underscores read as spaces).
 */
public final class SearchMatch {
    private SearchMatch() {
    }

    public static boolean matches(String name, String id, String query) {
        String q = query.strip().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) return true; // a blank search matches everything
        // The namespace before the colon is dropped; an id without a colon is used whole, since
        // indexOf returns -1.
        String haystack = (name + " " + id.substring(id.indexOf(':') + 1).replace('_', ' '))
                .toLowerCase(java.util.Locale.ROOT);
        // Each word is matched as a substring, so word order and partial words both match.
        for (String word : q.split("\\s+")) if (!haystack.contains(word)) return false;
        return true;
    }
}
