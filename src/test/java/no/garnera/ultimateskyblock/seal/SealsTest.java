/*
 * Checks SealState as decoded from JSON through its codec, along with the static Seals.Rules
 * helpers that decide what an unbroken seal holds back. The first test runs a sequence of calls on
 * one state object, so each assertion depends on the ones before it; the rules test makes
 * independent calls on plain values.
 */
package no.garnera.ultimateskyblock.seal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Guards the broken seals: first break only, the one-time hoard, a newer save left alone, and what the wither seal gates. */
class SealsTest {

    private static SealState parse(String json) {
        // getOrThrow makes any decode error fail the test rather than yield an empty state.
        return SealState.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void aSealBreaksOnceAndTheHoardPaysOnce() {
        SealState state = parse("{\"broken\": [\"guardian\"]}");   // no schema: an older save
        assertFalse(state.newer());
        // Only the first break of a seal returns true; Bob breaking it again gets false.
        assertTrue(state.breakSeal("wither", "Ann", 100));
        assertFalse(state.breakSeal("wither", "Bob", 200));
        // all() lists the seal loaded from the save ahead of the one broken afterwards.
        assertEquals(List.of("guardian", "wither"), List.copyOf(state.all()));
        assertTrue(state.payHoard());
        assertFalse(state.payHoard());

        // A save with schema 2 counts as newer, so breaking, paying the hoard and reading a broken
        // seal all refuse.
        SealState newer = parse("{\"schema\": 2}");
        assertFalse(newer.breakSeal("wither", "Ann", 1));
        assertFalse(newer.payHoard());
        assertFalse(newer.broken("wither"));
    }

    @Test
    void theWitherSealGatesDebrisUntilBroken() {
        // sealedOre names the seal that blocks an ore and returns null once that seal is broken or
        // for an ore it does not gate.
        assertEquals("wither", Seals.Rules.sealedOre(true, Set.of(), "ancient_debris"));
        assertNull(Seals.Rules.sealedOre(true, Set.of("wither"), "ancient_debris"));
        assertNull(Seals.Rules.sealedOre(true, Set.of(), "diamond"));
        // While unbroken, debris uses the given factor 0.25; with the first flag false the factor
        // is 1.0.
        assertEquals(0.25, Seals.Rules.debrisFactor(true, Set.of(), 0.25));
        assertEquals(1.0, Seals.Rules.debrisFactor(false, Set.of(), 0.25));
        assertEquals(0, Seals.Rules.hoardOwed(true, 5));
        assertEquals(0, Seals.Rules.hoardOwed(false, -3));
        assertEquals(Set.of("wither"), Seals.Rules.migrated(Set.of("ultimateskyblock:challenges/t6/withered")));
        assertTrue(Seals.Rules.contributorNear(2.5e9, 50_000));
    }
}
