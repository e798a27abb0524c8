package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.garnera.ultimateskyblock.lore.EchoRules;

/** Client config upkeep as a pure pipeline (renamed keys, defaults, sanitising, the one-time flips, the {@code clientVersion} stamp). No Minecraft types. */
public final class ClientConfigMigration {

    /**
     * Keys present in {@code json} that don't map to any non-static, non-transient field of {@code config}.
     */
    public static List<String> unknownKeys(JsonObject json, Class<?> config) {
        // Each key is checked against every declared field, so cost grows as keys times fields.
        // Fields inherited from a superclass are not seen, and such keys count as unknown.
        List<String> out = new ArrayList<>();
        for (String key : json.keySet()) {
            boolean known = false;
            for (Field f : config.getDeclaredFields()) {
                int m = f.getModifiers();
                if (f.getName().equals(key) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) known = true;
            }
            if (!known) out.add(key);
        }
        return out;
    }

    /**
     * The migrated file plus one line per key fixed; empty when the file was already clean.
     */
    public record Result(JsonObject json, List<String> fixes) {}

    /**
     * One release's default flip expressed as data: a value still equal to {@code was} is moved to {@code now}.
     */
    public record Flip(Object was, Object now) {}

    /**
     * Applied only to files that existed and have no clientVersion. A file already stamped never
     * flips again.
     */
    public static final Map<String, Flip> FLIPS_41 = Map.<String, Flip>of("echoBedEnabled", new Flip(false, true));

    private static final Set<Integer> TEXT_SCALES = Set.of(100, 125, 150, 200);
    private static final Set<Double> ASSISTS = Set.of(1.0, 1.25, 1.5, 2.0);
    /**
     * These keys must hold a JSON true or false. Anything else is removed further down so the
     * config class falls back to its own default.
     */
    private static final List<String> BOOLEANS = List.of("infoHud", "challengeTracker", "durabilityPing", "skillXpBar", "skillToasts", "catalystReadout", "crosshairRead", "showCoordinates", "lookAtReadout", "jadeBridge", "sourceLines", "hints", "reduceMotion", "reduceFlashes", "autoPlayLetterVoices", "echoBedEnabled", "ambience", "music", "cameraShake");

    private ClientConfigMigration() {}

    public static Result migrate(JsonObject in, boolean fileExisted) {
        return migrate(in, fileExisted, FLIPS_41);
    }

    public static Result migrate(JsonObject in, boolean fileExisted, Map<String, Flip> flips) {
        // The caller's object is never changed. Every rename, reset and stamp goes onto the copy.
        JsonObject json = in.deepCopy();
        List<String> fixes = new ArrayList<>();

        // Renames, old booleans into their enums. Only an explicit false carries meaning; true and absent keep the new default.
        if (!json.has("hudMode")) {
            // A missing or non-boolean infoHud counts as not false, so only an explicit false
            // gives "off".
            boolean off = isFalse(json.get("infoHud"));
            json.addProperty("hudMode", off ? "off" : "compact");
        }
        if (!json.has("trackerMode")) {
            boolean off = isFalse(json.get("challengeTracker"));
            json.addProperty("trackerMode", off ? "off" : "auto");
        }
        // lookAtReadout folds the earlier split: only turning both old keys off lands on off.
        if (!json.has("lookAtReadout")) {
            // This is true unless both old keys are explicitly false. With only one of them false,
            // the readout stays on.
            json.addProperty("lookAtReadout", !isFalse(json.get("catalystReadout")) || !isFalse(json.get("crosshairRead")));
        }
        if (!json.has("chatMoments")) {
            // A file that already existed keeps the old behaviour, "all". A brand new file starts
            // on "rare".
            json.addProperty("chatMoments", fileExisted ? "all" : "rare");
        }

        // Sanitisers. An unknown enum value resets to the shipped default.
        oneOf(json, "hudMode", "compact", Set.of("compact", "full", "off"), fixes);
        oneOf(json, "trackerMode", "auto", Set.of("auto", "always", "off"), fixes);
        oneOf(json, "perkHold", "hold", Set.of("hold", "double_tap", "sneak"), fixes);
        oneOf(json, "chatMoments", "all", Set.of("all", "rare", "off"), fixes);
        // A non-integer number is truncated by getAsInt before clamping, so 700.9 reads as 700 and
        // is not reported as a fix.
        clamp(json, "perkHoldMs", 300, 1500, 600, fixes);
        clamp(json, "trackerCollapseSeconds", 5, 120, 20, fixes);

        if (json.has("hudTextScale")
                && (!isNumber(json.get("hudTextScale")) || !TEXT_SCALES.contains(json.get("hudTextScale").getAsInt()))) {
            json.addProperty("hudTextScale", 100);
            fixes.add("hudTextScale: not one of 100, 125, 150, 200; using 100");
        }
        if (json.has("timingAssist")
                && (!isNumber(json.get("timingAssist")) || !ASSISTS.contains(json.get("timingAssist").getAsDouble()))) {
            json.addProperty("timingAssist", 1.0);
            fixes.add("timingAssist: not one of 1.0, 1.25, 1.5, 2.0; using 1.0");
        }
        if (json.has("echoBedDuckDb")) {
            JsonElement duck = json.get("echoBedDuckDb");
            // A non-number becomes NaN. NaN never equals the clamped value, so a non-number is
            // always rewritten.
            double want = isNumber(duck) ? duck.getAsDouble() : Double.NaN;
            double held = EchoRules.clampDuck(want);
            if (held != want) {
                json.addProperty("echoBedDuckDb", held);
                fixes.add("echoBedDuckDb: " + duck + " is not within 4.0 to 6.0; using " + held);
            }
        }
        // A tickbox key holding anything but true or false is dropped, so it falls back to its default.
        for (String key : BOOLEANS) {
            JsonElement e = json.get(key);
            // A JSON null or a string "true" also fails this test and gets dropped.
            if (e != null && (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean())) {
                json.remove(key);
                fixes.add(key + ": not true or false; using the default");
            }
        }
        // An unset Camera Shake inherits the inverse of Reduced Motion.
        if (!json.has("cameraShake")) {
            // This runs after the boolean pass, so a malformed reduceMotion has already been
            // removed and getAsBoolean sees only a real boolean.
            boolean reduced = json.has("reduceMotion") && json.get("reduceMotion").getAsBoolean();
            json.addProperty("cameraShake", !reduced);
        }

        // Version-gated: an existing file without clientVersion predates the stamp, so a value still at the old default gets the flip.
        if (fileExisted && !json.has("clientVersion")) {
            for (var e : flips.entrySet()) {
                JsonElement have = json.get(e.getKey());
                if (have != null && have.isJsonPrimitive() && sameValue(have.getAsJsonPrimitive(), e.getValue().was())) {
                    json.add(e.getKey(), toJson(e.getValue().now()));
                    fixes.add(e.getKey() + ": moved to the 4.1 default " + e.getValue().now());
                }
            }
        }
        // Every result is stamped, including fresh files, so the flips can run at most once per
        // file.
        json.addProperty("clientVersion", 2);
        return new Result(json, List.copyOf(fixes));
    }

    private static boolean sameValue(JsonPrimitive have, Object was) {
        // Compared as JSON primitives, so numbers match by value.
        return toJson(was).equals(have);
    }

    private static JsonPrimitive toJson(Object value) {
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static boolean isFalse(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && !e.getAsBoolean();
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static void oneOf(JsonObject json, String key, String fallback, Set<String> allowed, List<String> fixes) {
        JsonElement e = json.get(key);
        boolean ok = e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && allowed.contains(e.getAsString());
        // An absent key is left alone. A present key that is non-string or not in the allowed set
        // is reset to the fallback.
        if (e != null && !ok) {
            json.addProperty(key, fallback);
            fixes.add(key + ": unknown value " + e + "; using " + fallback);
        }
    }

    private static void clamp(JsonObject json, String key, int min, int max, int fallback, List<String> fixes) {
        JsonElement e = json.get(key);
        if (e == null) return;
        if (!isNumber(e)) {
            json.addProperty(key, fallback);
            fixes.add(key + ": not a number; using " + fallback);
            return;
        }
        int value = e.getAsInt();
        // Example: perkHoldMs 2000 with range 300 to 1500 becomes 1500.
        int clamped = Math.max(min, Math.min(max, value));
        if (clamped != value) {
            json.addProperty(key, clamped);
            fixes.add(key + ": " + value + " is outside " + min + " to " + max + "; using " + clamped);
        }
    }
}
