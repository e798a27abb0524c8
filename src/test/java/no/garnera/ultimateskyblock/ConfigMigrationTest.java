package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the config version bump: which operator decisions survive it. */
class ConfigMigrationTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void version18CarriesChangedDecisionsAndReportsMovedDefaults() {
        // "yes" is not a boolean, announceTrader is absent from the new defaults, and maxTeamSize
        // is not a boolean.
        JsonObject old = json("""
                {"configVersion": 18, "timelineEnabled": false, "storyLetters": true,
                 "catalystMessages": true, "eddyEnabled": "yes", "announceTrader": false,
                 "roomsEnabled": false, "maxTeamSize": 9}""");
        JsonObject defaults = json("""
                {"configVersion": 19, "timelineEnabled": true, "storyLetters": false,
                 "catalystMessages": true, "eddyEnabled": true, "roomsEnabled": true, "maxTeamSize": 4}""");
        // A snapshot to prove migrate leaves the defaults object unchanged.
        String before = defaults.toString();

        // Both reported lists come back sorted by key.
        ConfigMigration.Result r = ConfigMigration.migrate(old, defaults);

        // timelineEnabled and roomsEnabled differ from their version 18 default (true): kept.
        assertEquals(List.of("roomsEnabled", "timelineEnabled"), r.carried());
        // storyLetters was left at its version 18 default (true), which is now false.
        assertEquals(List.of("storyLetters"), r.moved());
        JsonObject next = r.next();
        assertFalse(next.get("timelineEnabled").getAsBoolean());
        assertFalse(next.get("roomsEnabled").getAsBoolean());
        assertFalse(next.get("storyLetters").getAsBoolean());
        assertTrue(next.get("eddyEnabled").getAsBoolean());   // unreadable old value: new default
        assertFalse(next.has("announceTrader"));               // key gone from the new defaults
        assertEquals(4, next.get("maxTeamSize").getAsInt());  // non-boolean: new default
        assertEquals(19, next.get("configVersion").getAsInt());
        assertEquals(before, defaults.toString());             // defaults not touched
    }

    @Test
    void olderFilesCarryOnlyCarryOverKeysThatDifferFromTheNewDefault() {
        // A version written as a string counts as version 1, so this takes the older path.
        JsonObject old = json("""
                {"configVersion": "18", "timelineEnabled": false, "storyLetters": true,
                 "roomsEnabled": false, "catalystMessages": true}""");
        // The defaults carry no configVersion.
        JsonObject defaults = json("""
                {"timelineEnabled": true, "storyLetters": false, "roomsEnabled": true,
                 "catalystMessages": true}""");
        assertEquals(1, ConfigMigration.versionOf(old));

        ConfigMigration.Result r = ConfigMigration.migrate(old, defaults);

        // catalystMessages already equals the new default, so it is not carried. roomsEnabled is
        // not a CARRY_OVER key.
        assertEquals(List.of("storyLetters", "timelineEnabled"), r.carried());
        // Files this old report no moved defaults.
        assertEquals(List.of(), r.moved());
        assertTrue(r.next().get("storyLetters").getAsBoolean());
        assertTrue(r.next().get("roomsEnabled").getAsBoolean()); // not a CARRY_OVER key: reset
    }
}
