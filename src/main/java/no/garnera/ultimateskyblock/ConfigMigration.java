/*
 * Builds a migrated config object by starting from a copy of the new defaults and writing back
 * only tracked booleans whose old values show an operator decision. versionOf reads the file's
 * version, and migrate sends version 18 through a comparison against DEFAULTS_18 and any other
 * version through migrateSeventeen. Neither input object is changed; each Result holds the new
 * object plus sorted key lists. backupName formats a backup file name from a version and a
 * millisecond count.
 */
package no.garnera.ultimateskyblock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Carries the operator's boolean decisions through a config version bump.
 * Everything else in a migrated file takes the new defaults.
 */
public final class ConfigMigration {

    private ConfigMigration() {}

    /** Version 18's defaults for each tracked boolean. */
    public static final Map<String, Boolean> DEFAULTS_18 = Map.ofEntries(
            Map.entry("timelineEnabled", true), Map.entry("storyLetters", true),
            Map.entry("catalystMessages", true), Map.entry("catalystBudgetsEnabled", false),
            Map.entry("oathVowsEnabled", false), Map.entry("eddyEnabled", true),
            Map.entry("announceTrader", true), Map.entry("lostAndFound", false),
            Map.entry("elderGuardianFromLightning", true), Map.entry("fastLeafDecay", true),
            Map.entry("creditDialogToTopContributor", true), Map.entry("creditShowShares", true),
            Map.entry("skillsEnabled", true), Map.entry("shoalsEnabled", true),
            Map.entry("elitesEnabled", true), Map.entry("redMoonEnabled", true),
            Map.entry("legendFerryman", true), Map.entry("roomsEnabled", true),
            Map.entry("telemetryCountersEnabled", true), Map.entry("perfEnabled", true),
            Map.entry("saveGuardEnabled", true), Map.entry("crewMarksEnabled", true),
            Map.entry("hintsEnabled", true), Map.entry("leadsEnabled", true),
            Map.entry("gatesEnabled", true), Map.entry("sealsEnabled", true),
            Map.entry("raidsEnabled", true), Map.entry("threatEnabled", true),
            Map.entry("crewscaleEnabled", true), Map.entry("masteryEnabled", true),
            Map.entry("wakesEnabled", true), Map.entry("gravesEnabled", true),
            Map.entry("soloEnabled", true), Map.entry("turnEnabled", true),
            Map.entry("ambitionsEnabled", true), Map.entry("oathpathsEnabled", true),
            Map.entry("sealNetherite", true), Map.entry("raidCampEnabled", true),
            Map.entry("turnAffixesOnly", false), Map.entry("soloOreBonus", true),
            Map.entry("isletScenesEnabled", true), Map.entry("loreEnabled", true),
            Map.entry("digEnabled", true), Map.entry("contractsEnabled", true),
            Map.entry("callbacksEnabled", true), Map.entry("travelEnabled", true),
            Map.entry("legendsEnabled", true), Map.entry("knowledgeLinksEnabled", true),
            Map.entry("nightFishingEnabled", true), Map.entry("alchemyRulesEnabled", true),
            Map.entry("keepersEnabled", true), Map.entry("elitesIronArmourEarly", true),
            Map.entry("dreadEnabled", true), Map.entry("favoursEnabled", true),
            Map.entry("homesEnabled", true), Map.entry("chartersEnabled", true),
            Map.entry("regardEnabled", true), Map.entry("hallEnabled", true),
            Map.entry("festivalsEnabled", true));

    public static int versionOf(JsonObject json) {
        JsonElement v = json.get("configVersion");
        // Only a JSON number counts; a string such as "18", a boolean or an object also falls back
        // to 1, which sends the file down the older migration path.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                ? v.getAsInt() : 1; // a file without a numeric version counts as version 1
    }

    public static String backupName(int version, long millis) {
        // For example, version 17 and 12345 give ultimateskyblock.v17.12345.bak, so different
        // millisecond values keep two backups of one version apart.
        return "ultimateskyblock.v" + version + "." + millis + ".bak";
    }

    /**
     * carried and moved hold key names in sorted order, and next is a fresh object built from the
     * defaults.
     */
    public record Result(JsonObject next, List<String> carried, List<String> moved) {}

    /** Picks the migration path by the file's own version. */
    public static Result migrate(JsonObject old, JsonObject defaults) {
        // Only exactly 18 uses the recorded table; every other version, lower or higher, goes
        // through migrateSeventeen.
        return versionOf(old) == 18
                ? migrate(old, defaults, DEFAULTS_18) : migrateSeventeen(old, defaults);
    }

    /**
     * Carries any decision whose value in the old file differs from the recorded
     * default it was written against. "Moved" lists keys left at the recorded
     * default whose default has since changed.
     */
    public static Result migrate(JsonObject old, JsonObject defaults, Map<String, Boolean> was) {
        // A deep copy lets keys be overwritten without changing the caller's defaults object.
        JsonObject next = defaults.deepCopy();
        List<String> carried = new ArrayList<>();
        List<String> moved = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : was.entrySet()) {
            JsonElement value = old.get(e.getKey());
            JsonElement now = defaults.get(e.getKey());
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()
                    || now == null) continue; // unreadable or unknown, so the new default stands
            // The old value differs from what version 18 shipped, so it was chosen: lostAndFound
            // is recorded as false, so a true in the old file is written into next as true.
            if (value.getAsBoolean() != e.getValue()) {
                next.add(e.getKey(), new JsonPrimitive(value.getAsBoolean()));
                carried.add(e.getKey());
            } else if (now.getAsBoolean() != e.getValue()) {
                // The old file kept the recorded default, so next keeps the new one: a key
                // recorded true, still true in the old file and false in the new defaults, is
                // listed here and stays false.
                moved.add(e.getKey());
            }
        }
        // Sorting gives a stable report, since Map.ofEntries and Set.of give no fixed iteration
        // order.
        carried.sort(String::compareTo);
        moved.sort(String::compareTo);
        return new Result(next, carried, moved);
    }

    // Older files: only the CARRY_OVER keys are kept, and only where they differ
    // from the new default.
    private static Result migrateSeventeen(JsonObject old, JsonObject defaults) {
        JsonObject next = defaults.deepCopy(); // the new lines arrive untouched
        List<String> carried = new ArrayList<>();
        // With no record of the old defaults, any readable boolean that differs from the new
        // default is carried: fastLeafDecay false in the old file against a new default of true
        // comes out false.
        for (String key : CARRY_OVER) {
            JsonElement was = old.get(key);
            JsonElement now = defaults.get(key);
            // JsonElement equality compares values, so a boolean old value matches only an equal
            // boolean default; keys absent from the defaults are never added.
            if (was != null && was.isJsonPrimitive() && was.getAsJsonPrimitive().isBoolean()
                    && now != null && !was.equals(now)) {
                next.add(key, new JsonPrimitive(was.getAsBoolean()));
                carried.add(key);
            }
        }
        carried.sort(String::compareTo);
        // moved is always empty here, because a changed default cannot be detected without the old
        // defaults.
        return new Result(next, carried, List.of());
    }

    // The keys an older file may carry over.
    public static final Set<String> CARRY_OVER = Set.of(
            "timelineEnabled", "storyLetters", "catalystMessages", "catalystBudgetsEnabled",
            "oathVowsEnabled", "eddyEnabled", "announceTrader", "lostAndFound",
            "elderGuardianFromLightning", "fastLeafDecay", "creditDialogToTopContributor",
            "creditShowShares", "skillsEnabled", "shoalsEnabled", "elitesEnabled",
            "redMoonEnabled", "legendFerryman");
}
