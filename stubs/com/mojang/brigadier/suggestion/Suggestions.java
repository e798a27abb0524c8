// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered for a span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(final StringRange range, final List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Suggestions of one span, without duplicates, sorted by text (case-insensitive). */
    public static Suggestions create(final String command, final Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (final Suggestion s : suggestions) {
            start = Math.min(s.getRange().getStart(), start);
            end = Math.max(s.getRange().getEnd(), end);
        }
        final StringRange range = new StringRange(start, end);
        // Brigadier expands every suggestion to the combined range and then removes duplicate
        // whole suggestions. This stub keeps each suggestion's own range and drops any later
        // suggestion with the same text, even if it has a different tooltip.
        final LinkedHashSet<String> seen = new LinkedHashSet<>();
        final List<Suggestion> out = new ArrayList<>();
        for (final Suggestion s : suggestions) {
            final String text = s.getText();
            if (seen.add(text)) out.add(s);
        }
        out.sort(Comparator.comparing(s -> s.getText().toLowerCase()));
        return new Suggestions(range, out);
    }

    @Override
    public String toString() {
        return "Suggestions{" + range + ", " + suggestions + "}";
    }
}
