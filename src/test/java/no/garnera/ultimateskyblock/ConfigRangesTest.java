/*
 * Tests ConfigRanges on fresh SkyblockConfig objects. clamp reads a JSON object mapping field
 * names to [low, high] pairs and moves each field into its pair. padArrays lengthens short arrays
 * from a defaults instance. Both return one line for each change they make.
 */
package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the load-time range and length checks on the mod's own config. */
class ConfigRangesTest {

    /**
     * Parses the range table handed to clamp; the text must be a JSON object.
     */
    private static JsonObject ranges(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void clampPullsIntsAndDoublesIntoRangeAndReportsOnlyChanges() {
        SkyblockConfig cfg = new SkyblockConfig();
        cfg.eliteBlinkTicks = 0;          // a divisor: must become at least 1
        cfg.anvilChipChance = 150.0;      // a percent
        cfg.crateChance = 0.5;            // already inside [0, 1]
        List<String> changed = ConfigRanges.clamp(cfg, ranges("""
                {"eliteBlinkTicks": [1, 2147483647], "anvilChipChance": [0, 100],
                 "crateChance": [0, 1], "noSuchField": [0, 1]}"""));
        assertEquals(1, cfg.eliteBlinkTicks);
        assertEquals(100.0, cfg.anvilChipChance);
        assertEquals(0.5, cfg.crateChance);
        // Only fields that moved are reported, in the order the table lists them. crateChance was
        // already in range, and the unknown key noSuchField is skipped without error, so neither
        // appears.
        assertEquals(List.of("eliteBlinkTicks 0 -> 1", "anvilChipChance 150.0 -> 100.0"), changed);
    }

    @Test
    void intClampUsesDoubleBoundsAndAnInvertedRangeGivesLo() {
        SkyblockConfig cfg = new SkyblockConfig();
        cfg.eliteBlinkTicks = 7;
        ConfigRanges.clamp(cfg, ranges("{\"eliteBlinkTicks\": [0, 2.5]}"));
        // 7 clamped into [0, 2.5] lands on 2: the upper bound is taken down to an int.
        assertEquals(2, cfg.eliteBlinkTicks);
        cfg.eliteBlinkTicks = 7;
        ConfigRanges.clamp(cfg, ranges("{\"eliteBlinkTicks\": [9, 3]}"));
        // With the low bound 9 above the high bound 3, the result is the low bound, 9.
        assertEquals(9, cfg.eliteBlinkTicks);
    }

    @Test
    void malformedRangeEntryThrows() {
        // A range given as a bare number instead of a pair fails with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> ConfigRanges.clamp(new SkyblockConfig(), ranges("{\"eliteBlinkTicks\": 5}")));
    }

    @Test
    void padArraysKeepsEntriesFillsTailRebuildsNullAndKeepsLongerArrays() {
        SkyblockConfig cfg = new SkyblockConfig();
        cfg.reputationThresholds = new int[] {5, 6};          // defaults {20, 60, 120, 200}
        cfg.regardThresholds = null;                          // defaults {10, 25, 50, 100}
        cfg.chumWait = new double[] {0.1, 0.2, 0.3, 0.4};     // longer than the default three
        cfg.quarrelCosts = new int[] {1};                     // outside the prefix: left alone
        // Only arrays whose names start with "re" are checked, so quarrelCosts keeps its single
        // entry.
        List<String> changed = ConfigRanges.padArrays(cfg, new SkyblockConfig(), "re");
        // The two set entries stay, and the default's third and fourth entries fill the tail.
        assertArrayEquals(new int[] {5, 6, 120, 200}, cfg.reputationThresholds);
        assertArrayEquals(new int[] {10, 25, 50, 100}, cfg.regardThresholds);
        assertArrayEquals(new int[] {1}, cfg.quarrelCosts);
        // The reports are sorted before comparing, so their order is not pinned; a null array is
        // reported as having 0 entries.
        assertEquals(List.of("regardThresholds has 0 entries, needs 4",
                        "reputationThresholds has 2 entries, needs 4"),
                changed.stream().sorted().toList());
        ConfigRanges.padArrays(cfg, new SkyblockConfig(), "");
        // An empty prefix reaches every array, yet one longer than its default keeps all four
        // entries.
        assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4}, cfg.chumWait);
    }
}
