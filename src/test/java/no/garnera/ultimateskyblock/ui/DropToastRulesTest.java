package no.garnera.ultimateskyblock.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import no.garnera.ultimateskyblock.boss.Drops.Rarity;

import org.junit.jupiter.api.Test;

/** Guards the drop toast: the best drop leads, one runner-up is named, the rest fold, a cosmetic rides as the trophy. */
class DropToastRulesTest {

    @Test
    void theToastLeadsWithTheBestDropAndFoldsTheRest() {
        // Rare leads; uncommon is the named runner-up; the spare folds into "more"; the cosmetic rides as the trophy.
        assertEquals(new DropToastRules.Toast(Rarity.RARE, 3, 1, true, "drop.fine", true),
                DropToastRules.build(List.of(Rarity.SPARE, Rarity.UNCOMMON, Rarity.COSMETIC, Rarity.RARE)));
        // other() counts what folds into "more". Of these four, that is only the spare.
        assertEquals(1, DropToastRules.other(List.of(Rarity.SPARE, Rarity.UNCOMMON, Rarity.COSMETIC, Rarity.RARE)));
        // ALWAYS drops are not shown, so a lone cosmetic beside one leads by itself.
        assertEquals(new DropToastRules.Toast(Rarity.COSMETIC, 1, 0, false, null, false),
                DropToastRules.build(List.of(Rarity.ALWAYS, Rarity.COSMETIC)));
        // A list of nothing but ALWAYS drops gives no toast at all.
        assertNull(DropToastRules.build(List.of(Rarity.ALWAYS)));
    }
}
