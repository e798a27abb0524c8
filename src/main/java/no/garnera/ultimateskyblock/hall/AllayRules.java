package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules for a parked allay: how far it may stray, where it parks, and which rooms are released.
 */
public final class AllayRules {
    /**
     * Largest height difference at which the ledger spot still counts as the chest's floor.
     */
    public static final int SAME_FLOOR = 2;

    private AllayRules() {
    }

    /**
     * What the allay does at a given distance outside its area.
     */
    public enum Leash {
        /**
         * Inside the leash, keep working.
         */
        STAY,
        /**
         * Up to twice the leash outside, walk back.
         */
        WALK_BACK,
        /**
         * Further out, put it back.
         */
        PUT_BACK
    }

    /**
     * The leash verdict for a distance outside the allay's area.
     */
    public static Leash leash(double outside, int leash) {
        if (outside <= leash) {
            return Leash.STAY;
        }
        // Example: with leash 8, a distance of 8 stays, 16 walks back, and 16.5 is put back.
        return outside <= 2.0 * leash ? Leash.WALK_BACK : Leash.PUT_BACK;
    }

    /**
     * Where the allay parks: the ledger spot when it is within {@link #SAME_FLOOR} blocks of the chest's height, otherwise just above the chest.
     */
    public static int[] home(int[] ledger, int[] chest) {
        // Arrays are x, y, z; only the height is compared.
        if (Math.abs(ledger[1] - chest[1]) <= SAME_FLOOR) {
            // Cloned so the caller's ledger array is never shared with the result.
            return ledger.clone();
        }
        return new int[]{chest[0], chest[1] + 1, chest[2]};
    }

    /**
     * Whether an allay at this distance is within work range.
     */
    public static boolean inReach(double outside, int reach) {
        return outside <= reach;
    }

    /**
     * The mended rooms that are no longer living, sorted.
     */
    public static List<String> release(Set<String> mended, Map<String, String> living) {
        List<String> rooms = new ArrayList<>();
        for (String room : mended) {
            if (!living.containsKey(room)) {
                rooms.add(room);
            }
        }
        // Sorted so the output is stable regardless of the set's iteration order.
        Collections.sort(rooms);
        return rooms;
    }
}
