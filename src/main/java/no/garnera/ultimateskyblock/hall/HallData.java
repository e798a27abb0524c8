/*
 * Turns JSON objects into immutable records describing the Hall's rooms, bundles, slots, gifts and
 * islet selectors. parseBundle walks the "slots" array through parseSlot in order and combines the
 * results with the bundle's own fields. parseRoom reads the ledger prices and three optional
 * string lists. Optional keys fall back through the small helpers to false, an empty string, an
 * empty list, 0 or -1. Required keys are read directly, so a missing one makes the parse throw.
 * The records' compact constructors copy their collections, so the lists and maps built during
 * parsing cannot change a parsed record.
 */
package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Parsing and typing of the Hall's data — plain records parsed from JSON.
public final class HallData {

    private HallData() {}

    /** One slot of a bundle: the items, tags, trophy, grade, event, calendar, islet and distinct
     *  selectors it was declared with; absent text fields are empty. */
    public record Slot(String id, int count, Map<String, Integer> items, List<String> has,
                       String trophyKind, String trophyVariant, String gradeMin,
                       String event, int eventMin, String calendar,
                       Islet islet, String distinct) {
        /**
         * Copies into unmodifiable collections; a null map or list, or a null key, value or
         * element, throws here.
         */
        public Slot {
            items = Map.copyOf(items);
            has = List.copyOf(has);
        }
    }

    /** A slot's islet selector: a group name and a ring (0 when not given). */
    public record Islet(String group, int ring) {}

    /** A bundle: its room, requirement, flags, moon phase (-1 when none), gift and ordered slots. */
    public record Bundle(String id, String room, int need, boolean distinct, boolean unit,
                         boolean raid, int moonPhase, Gift gift,
                         boolean classic, List<Slot> slots) {
        /**
         * Same copying rule as Slot: the slot list is fixed at construction.
         */
        public Bundle { slots = List.copyOf(slots); }
    }

    /**
     * NONE, with an empty item and count 0, is what parseBundle uses when the bundle has no "gift"
     * key.
     */
    public record Gift(String item, int count) {
        public static final Gift NONE = new Gift("", 0);
    }

    /** A room: its order, tier, requirements, ledger prices and bundle lists. */
    public record Room(String id, int order, int tier, int need, int reputation,
                       List<Integer> ledger, List<String> bundles, List<String> fixed,
                       List<String> pool, int draw, String moon) {
        public Room {
            ledger = List.copyOf(ledger);
            bundles = List.copyOf(bundles);
            fixed = List.copyOf(fixed);
            pool = List.copyOf(pool);
        }
    }

    /**
     * Every flag defaults to false when absent except "classic", which defaults to true: no key
     * gives true, while "classic": false gives false. A bundle without "moon_phase" gets -1.
     */
    public static Bundle parseBundle(JsonObject json) {
        List<Slot> slots = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("slots")) slots.add(parseSlot(element.getAsJsonObject()));
        JsonObject gift = json.has("gift") ? json.getAsJsonObject("gift") : null;
        return new Bundle(
                json.get("id").getAsString(),
                json.get("room").getAsString(),
                json.get("need").getAsInt(),
                bool(json, "distinct"),
                bool(json, "unit"),
                bool(json, "raid"),
                json.has("moon_phase") ? json.get("moon_phase").getAsInt() : -1,
                gift == null ? Gift.NONE : new Gift(gift.get("item").getAsString(), gift.get("count").getAsInt()),
                !json.has("classic") || json.get("classic").getAsBoolean(),
                slots);
    }

    /**
     * Absent "trophy" and "event" objects are replaced with empty ones so their fields read as ""
     * and 0, but an absent "islet" yields a null Islet, which callers must check. Each "items"
     * value must be a number.
     */
    static Slot parseSlot(JsonObject json) {
        Map<String, Integer> items = new LinkedHashMap<>();
        if (json.has("items")) json.getAsJsonObject("items")
                .entrySet().forEach(e -> items.put(e.getKey(), e.getValue().getAsInt()));
        List<String> has = new ArrayList<>();
        if (json.has("has")) json.getAsJsonArray("has").forEach(e -> has.add(e.getAsString()));
        JsonObject trophy = json.has("trophy") ? json.getAsJsonObject("trophy") : new JsonObject();
        JsonObject event = json.has("event") ? json.getAsJsonObject("event") : new JsonObject();
        JsonObject islet = json.has("islet") ? json.getAsJsonObject("islet") : null;
        return new Slot(
                json.get("id").getAsString(),
                json.get("count").getAsInt(),
                items,
                has,
                text(trophy, "kind"),
                text(trophy, "variant"),
                text(json, "grade_min"),
                text(event, "name"),
                event.has("min") ? event.get("min").getAsInt() : 0,
                text(json, "calendar"),
                islet == null ? null : new Islet(text(islet, "group"),
                        islet.has("ring") ? islet.get("ring").getAsInt() : 0),
                text(json, "distinct"));
    }

    /**
     * The "ledger" array is required; "bundles", "fixed" and "pool" default to empty lists, "draw"
     * to 0 and "moon" to "".
     */
    public static Room parseRoom(JsonObject json) {
        List<Integer> ledger = new ArrayList<>();
        json.getAsJsonArray("ledger").forEach(e -> ledger.add(e.getAsInt()));
        return new Room(
                json.get("id").getAsString(),
                json.get("order").getAsInt(),
                json.get("tier").getAsInt(),
                json.get("need").getAsInt(),
                json.get("reputation").getAsInt(),
                ledger,
                strings(json, "bundles"),
                strings(json, "fixed"),
                strings(json, "pool"),
                json.has("draw") ? json.get("draw").getAsInt() : 0,
                text(json, "moon"));
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> out = new ArrayList<>();
        JsonArray array = json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    /**
     * Used for every optional text field, which is why absent selectors show up as empty strings
     * rather than null.
     */
    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }
}
