package no.garnera.ultimateskyblock.callback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Guards where the team's first islet goes: the distance draw, the bearing ring and the try order. */
class FirstIsletTest {

    @Test
    void distanceIsInclusiveOnBothEndsWhicheverWayTheRangeIsWritten() {
        // The draw spans both ends inclusive: 40 to 60 is 21 values, and 0.5 * 21 = 10.5 floors to
        // 10, giving 50.
        assertEquals(50, FirstIslet.distance(new int[] {40, 60}, 0.5));   // 40 + floor(0.5 * 21)
        // A range written high-to-low is reordered first, so a roll of 0 still lands on the
        // smaller end.
        assertEquals(40, FirstIslet.distance(new int[] {60, 40}, 0.0));
        // A roll just under 1 lands on the upper end: floor(0.9999 * 21) = 20, giving 60.
        assertEquals(60, FirstIslet.distance(new int[] {40, 60}, 0.9999));
    }

    @Test
    void siteStepsClockwiseFromNorthAndWrapsBearings() {
        BlockPos home = new BlockPos(10, 64, 20);
        // There are 16 bearings of 22.5° each, counted clockwise, with bearing 0 north toward -z.
        assertEquals(new BlockPos(10, 64, -80), FirstIslet.site(home, 0, 100));   // north, -z
        assertEquals(new BlockPos(110, 64, 20), FirstIslet.site(home, 4, 100));   // east, +x
        assertEquals(new BlockPos(10, 64, 120), FirstIslet.site(home, 24, 100));  // 24 wraps to 8, south
        // -1 wraps to 15: (sin 337.5°, -cos 337.5°) * 100 = (-38.27, -92.39)
        assertEquals(new BlockPos(-28, 64, -72), FirstIslet.site(home, -1, 100));
    }

    @Test
    void bearingOrderStartsAtTheDrawnBearingAndWalksTheRing() {
        // The order always holds all 16 bearings once each, wrapping past 15 back to 0.
        assertArrayEquals(new int[] {14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
                FirstIslet.bearingOrder(14));
    }
}
