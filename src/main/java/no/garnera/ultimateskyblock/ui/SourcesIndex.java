package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonArray;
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
import java.util.Optional;

/** The shipped item-sources index, stored columnar: parallel arrays of items, their text lines and
 *  category indexes, plus the list of category names. */
public final class SourcesIndex {

    private final List<String> items;
    private final Map<String, Integer> at = new HashMap<>();
    private final JsonArray text;
    private final JsonArray cat;
    private final JsonArray cats;

    /**
     * The items, text and cat arrays are read as parallel arrays by index, and each cat value is
     * an index into cats.
     */
    private SourcesIndex(JsonObject json) {
        items = new ArrayList<>();
        json.getAsJsonArray("items").forEach(e -> items.add(e.getAsString()));
        // A duplicate item keeps the index of its last occurrence.
        for (int i = 0; i < items.size(); i++) at.put(items.get(i), i);
        text = json.getAsJsonArray("text");
        cat = json.getAsJsonArray("cat");
        cats = json.getAsJsonArray("cats");
    }

    /** Parses an index document from a string. */
    public static SourcesIndex parse(String json) {
        return new SourcesIndex(JsonParser.parseString(json).getAsJsonObject());
    }

    private static SourcesIndex shared;

    /** The shipped index, read once from the mod's assets and cached. */
    public static synchronized SourcesIndex shared() {
        // The index is loaded lazily under the class lock, so only one thread reads the resource.
        if (shared == null) {
            try (InputStream in = SourcesIndex.class.getResourceAsStream("/assets/ultimateskyblock/sources.json");
                 Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // A missing resource makes the reader constructor throw, and that surfaces as an
                // IllegalStateException.
                shared = new SourcesIndex(JsonParser.parseReader(r).getAsJsonObject());
            } catch (Exception e) {
                throw new IllegalStateException("could not read sources.json", e);
            }
        }
        return shared;
    }

    /** The items of the shipped index, in the order the file lists them. */
    public static List<String> sortedItems() { return shared().items(); }

    /**
     * The internal list is returned as is, so callers can modify it.
     */
    public List<String> items() { return items; }

    public List<String> categories() {
        List<String> out = new ArrayList<>();
        cats.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** The items belonging to one category. */
    public List<String> itemsIn(String category) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Each item resolves its category index to a name. A cat value out of range throws.
            if (cats.get(cat.get(i).getAsInt()).getAsString().equals(category)) out.add(items.get(i));
        }
        return out;
    }

    /** The text line for an item, or empty for an unknown item. */
    public Optional<String> line(String item) {
        Integer i = at.get(item);
        return i == null ? Optional.empty() : Optional.of(text.get(i).getAsString());
    }

    /** The category name of an item, or "other" for an unknown item. */
    public String category(String item) {
        Integer i = at.get(item);
        // An unknown item reports "other" even when cats has no such name.
        return i == null ? "other" : cats.get(cat.get(i).getAsInt()).getAsString();
    }
}
