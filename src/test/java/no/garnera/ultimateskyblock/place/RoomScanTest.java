package no.garnera.ultimateskyblock.place;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Guards the room check's flood: a sealed room with its door and needed block passes, and each fault names its reason. */
class RoomScanTest {

    /** Solid stone everywhere but a 3x2x3 air room (x 0..2, y 65..66, z 0..2), a door at (3,65,1), a needed block at (1,64,0). */
    private static RoomGrid grid(boolean door, boolean voidHole, boolean unloadedRoof) {
        return new RoomGrid() {
            public int cell(int x, int y, int z) {
                if (unloadedRoof && x == 1 && y == 67 && z == 1) return UNLOADED;
                if (voidHole && x == 1 && z == 1 && y < 65) return PASSABLE;
                // The room is 3 x 2 x 3 = 18 cells, the volume the first test expects.
                if (x >= 0 && x <= 2 && y >= 65 && y <= 66 && z >= 0 && z <= 2) return PASSABLE;
                if (door && x == 3 && y == 65 && z == 1) return DOOR;
                // Requirement bit 0: a required mask of 1 is met by this block, while a mask of 2
                // is reported back as missing.
                if (x == 1 && y == 64 && z == 0) return 1 << REQ_SHIFT;
                return 0;
            }
            public int minY() { return 40; }
            public int maxY() { return 100; }
        };
    }

    private static final RoomScan.Params PARAMS = new RoomScan.Params(4, 100, true, true, 0, 1, 20, 8, 3);

    @Test
    void aSealedRoomWithItsDoorAndBlockPasses() {
        RoomScan.Raw raw = RoomScan.scan(grid(true, false, false), 1, 65, 1, PARAMS);
        assertTrue(raw.valid(), raw.reasons().toString());
        assertEquals(18, raw.volume());
        // Bounds are min x, y, z, then max x, y, z, both inclusive.
        assertArrayEquals(new int[] {0, 65, 0, 2, 66, 2}, raw.bounds());
        assertEquals(0, raw.missingMask());
        // Started from a wall cell, the scan steps into the first open neighbour (up).
        assertEquals(18, RoomScan.scan(grid(true, false, false), 1, 64, 1, PARAMS).volume());
    }

    @Test
    void faultsAreNamed() {
        RoomScan.Raw noDoor = RoomScan.scan(grid(false, false, false), 1, 65, 1, PARAMS);
        assertEquals(List.of(RoomScan.Reason.NO_DOOR), noDoor.reasons());

        RoomScan.Raw missing = RoomScan.scan(grid(true, false, false), 1, 65, 1,
                new RoomScan.Params(4, 100, true, true, 0, 2, 20, 8, 3));
        assertEquals(List.of(RoomScan.Reason.MISSING_BLOCK), missing.reasons());
        assertEquals(0b10, missing.missingMask());

        // A shaft down from the middle of the floor leaks past the cap: open to the void, at that cell.
        RoomScan.Raw hole = RoomScan.scan(grid(true, true, false), 1, 65, 1, PARAMS);
        assertEquals(List.of(RoomScan.Reason.OPEN_TO_VOID), hole.reasons());
        assertArrayEquals(new long[] {RoomScan.pack(1, 65, 1)}, hole.faults());

        RoomScan.Raw unloaded = RoomScan.scan(grid(true, false, true), 1, 65, 1, PARAMS);
        // Only the verdict is pinned: an unloaded cell in the shell is enough to fail it.
        assertFalse(unloaded.verdict());

        assertEquals(List.of(RoomScan.Reason.TOO_SMALL),
                RoomScan.scan(grid(true, false, false), 1, 65, 1, new RoomScan.Params(19, 100, true, true, 0, 1, 20, 8, 3)).reasons());
        assertThrows(IllegalArgumentException.class, () -> new RoomScan.Params(4, 100, true, true, 0, 0, 501, 8, 3));
    }

    @Test
    void packedKeysRoundTripNegativeCoordinates() {
        // The x and z values are the ends of a 26-bit signed range (2^25 = 33,554,432), so
        // unpacking must sign-extend all three fields.
        long key = RoomScan.pack(-33_554_432, -64, 33_554_431);
        assertEquals(-33_554_432, RoomScan.x(key));
        assertEquals(-64, RoomScan.y(key));
        assertEquals(33_554_431, RoomScan.z(key));
    }
}
