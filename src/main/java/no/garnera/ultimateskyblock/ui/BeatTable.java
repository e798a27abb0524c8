/*
 * Defines a beat row (system, beat number, kind, id, and the passed_by fact pattern), serves rows
 * from HintTable.beats, and builds rows from a JSON array.
 */
package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Beat rows, provided by the hint table. */
public final class BeatTable {
    public record Row(String system, int beat, String kind, String id, String passedBy) {}

    private BeatTable() {}

    public static List<Row> rows() {
        return HintTable.beats();
    }

    /** Rows of one system, in table order. */
    public static List<Row> of(String system) {
        // Exact system-name match; an unknown system gives an empty list.
        return rows().stream().filter(row -> row.system().equals(system)).toList();
    }

    /**
     * Each element must be an object carrying all five fields; the result is an unmodifiable copy.
     */
    static List<Row> parse(JsonArray array) {
        List<Row> out = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            out.add(new Row(object.get("system").getAsString(), object.get("beat").getAsInt(),
                    object.get("kind").getAsString(), object.get("id").getAsString(),
                    object.get("passed_by").getAsString()));
        }
        return List.copyOf(out);
    }
}
