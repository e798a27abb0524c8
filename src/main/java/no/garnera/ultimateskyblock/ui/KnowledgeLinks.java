package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The knowledge-links map: which link chips each entry offers, loaded from data. */
public final class KnowledgeLinks {
    /** The maximum number of chips kept per entry. */
    public static final int MAX = 6;

    /**
     * One chip: the target entry ({@code section/key}) and an optional link label key.
     */
    public record Chip(String to, String link) {
        public String section() {
            // Assumes a '/' in to; without one, indexOf gives -1 and substring throws.
            return to.substring(0, to.indexOf('/'));
        }

        public String key() {
            // Everything after the first '/', so "a/b/c" gives key "b/c".
            return to.substring(to.indexOf('/') + 1);
        }
    }

    private final Map<String, List<Chip>> chips = new HashMap<>();

    private KnowledgeLinks(JsonObject root) {
        // Every entry must be an object with a "links" array, or parsing throws.
        for (var e : root.entrySet()) {
            List<Chip> chips = new ArrayList<>();
            for (JsonElement link : e.getValue().getAsJsonObject().getAsJsonArray("links")) {
                // Entries past MAX are dropped silently; elements that are neither objects nor
                // primitives are skipped.
                if (link.isJsonObject() && chips.size() < MAX) {
                    JsonObject object = link.getAsJsonObject();
                    chips.add(new Chip(object.get("to").getAsString(),
                            object.has("link") ? object.get("link").getAsString() : ""));
                } else if (link.isJsonPrimitive() && chips.size() < MAX) {
                    chips.add(new Chip(link.getAsString(), "")); // a bare target has no label
                }
            }
            // Stored as an unmodifiable copy, so callers of of() cannot change the map.
            this.chips.put(e.getKey(), List.copyOf(chips));
        }
    }

    public static KnowledgeLinks parse(String json) {
        return new KnowledgeLinks(JsonParser.parseString(json).getAsJsonObject());
    }

    private static KnowledgeLinks shared;

    /** The bundled map, parsed once; a missing or bad file throws. */
    public static synchronized KnowledgeLinks shared() {
        // Synchronized so only one thread parses; a failed load leaves shared null, and the next
        // call tries again.
        if (shared == null) {
            try (InputStream in = KnowledgeLinks.class
                    .getResourceAsStream("/data/ultimateskyblock/knowledge_links.json");
                    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                shared = new KnowledgeLinks(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                throw new IllegalStateException("could not read knowledge_links.json", e);
            }
        }
        return shared;
    }

    /** The chips for an entry, capped at {@link #MAX}; empty when unlisted. */
    public List<Chip> of(String entry) {
        return chips.getOrDefault(entry, List.of());
    }
}
