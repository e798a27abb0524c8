/*
 * Reads the bundled JSON into records. ambitions expects a top-level object with an ambitions
 * array whose entries each carry an id and a steps array; ruleChanges expects a rule_changes
 * array. Neither method closes the reader. A missing required field ends the parse with an
 * exception rather than skipping the entry.
 */
package no.garnera.ultimateskyblock.ambition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Parses bundled ambition and rule-change data. */
public final class AmbitionData {

    /** A step of an ambition, with an optional solo alternative read from {@code solo_alt}. */
    public record Step(String id, String kind, String arg, int countIndex,
            @Nullable String soloKind, String soloArg, int soloN) {
        public boolean hasSoloAlt() {
            return soloKind != null;
        }
    }

    public record Ambition(String id, List<Step> steps) {}

    public record RuleChange(String id, String ambition, String effect, JsonObject params) {}

    private AmbitionData() {}

    public static List<Ambition> ambitions(Reader reader) {
        List<Ambition> out = new ArrayList<>();
        JsonArray array = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("ambitions");
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            List<Step> steps = new ArrayList<>();
            for (JsonElement s : o.getAsJsonArray("steps")) {
                JsonObject so = s.getAsJsonObject();
                // When present, solo_alt is a three-element array read by position as kind,
                // argument and count. Without it the step gets a null kind, an empty argument and
                // 0, so hasSoloAlt returns false.
                JsonArray alt = so.has("solo_alt") ? so.getAsJsonArray("solo_alt") : null;
                steps.add(new Step(so.get("id").getAsString(), so.get("kind").getAsString(),
                        so.get("arg").getAsString(), so.get("count_index").getAsInt(),
                        alt == null ? null : alt.get(0).getAsString(),
                        alt == null ? "" : alt.get(1).getAsString(),
                        alt == null ? 0 : alt.get(2).getAsInt()));
            }
            // The step list is copied into an unmodifiable list.
            out.add(new Ambition(o.get("id").getAsString(), List.copyOf(steps)));
        }
        return out;
    }

    public static List<RuleChange> ruleChanges(Reader reader) {
        List<RuleChange> out = new ArrayList<>();
        for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("rule_changes")) {
            JsonObject o = element.getAsJsonObject();
            // params is read as an object and is null when that field is absent.
            out.add(new RuleChange(o.get("id").getAsString(), o.get("ambition").getAsString(),
                    o.get("effect").getAsString(), o.getAsJsonObject("params")));
        }
        return out;
    }
}
