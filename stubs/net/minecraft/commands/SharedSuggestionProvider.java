// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Only prefix matches are suggested here; the game's helper also matches the typed text
        // right after an underscore inside a candidate.
        for (String v : values) if (v.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(v);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) values::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(values), builder);
    }
}
