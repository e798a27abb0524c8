/*
 * Tests ClientConfigMigration.migrate, which returns a new JSON object plus a list of fixes. In an
 * unstamped file, bad values are reset or dropped, missing keys are filled, echoBedEnabled is
 * forced on once, and clientVersion is set to 2 so later runs leave that flag alone.
 */
package no.garnera.ultimateskyblock.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the client config upkeep (renames, sanitising, the one-time flip and its stamp). */
class ClientConfigMigrationTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void anOldFileIsRenamedSanitisedAndFlippedOnceThenStamped() {
        JsonObject old = json("{\"infoHud\": false, \"catalystReadout\": false, \"crosshairRead\": true,"
                + " \"perkHoldMs\": 2000, \"hudMode\": \"huge\", \"hints\": \"yes\", \"reduceMotion\": true,"
                + " \"echoBedEnabled\": false}");
        JsonObject out = ClientConfigMigration.migrate(old, true).json();
        // Here perkHoldMs 2000 becomes 1500, the unknown hudMode "huge" becomes "compact", and the
        // string "hints" key is removed.
        assertEquals(json("{\"infoHud\": false, \"catalystReadout\": false, \"crosshairRead\": true,"
                + " \"perkHoldMs\": 1500, \"hudMode\": \"compact\", \"reduceMotion\": true, \"echoBedEnabled\": true,"
                + " \"trackerMode\": \"auto\", \"lookAtReadout\": true, \"chatMoments\": \"all\","
                + " \"cameraShake\": false, \"clientVersion\": 2}"), out);
        assertEquals("yes", old.get("hints").getAsString());       // the caller's object is untouched

        // Stamped: the flip never runs again, and nothing needs fixing.
        var again = ClientConfigMigration.migrate(json("{\"clientVersion\": 2, \"echoBedEnabled\": false}"), true);
        assertFalse(again.json().get("echoBedEnabled").getAsBoolean());
        // A stamped file with valid values needs no fixes, so the list is empty.
        assertEquals(List.of(), again.fixes());
        // The boolean argument picks the chatMoments default: true gave "all" above, and false
        // gives "rare".
        assertEquals("rare", ClientConfigMigration.migrate(new JsonObject(), false).json().get("chatMoments").getAsString());
    }
}
