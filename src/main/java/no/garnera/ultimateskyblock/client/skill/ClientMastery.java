package no.garnera.ultimateskyblock.client.skill;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.network.MasteryPayload;
import no.garnera.ultimateskyblock.skill.Skill;

/**
 * The client's mirror of skill mastery: rank per skill plus the progress within the
 * current rank (halves earned and the halves needed to reach the next), synced by
 * {@link MasteryPayload}.
 */
public final class ClientMastery {
    /**
     * Volatile because the network receiver and readers may run on different threads; an empty
     * payload reads as rank 0 everywhere.
     */
    private static volatile MasteryPayload last = new MasteryPayload(List.of(), List.of(), List.of());
    /** Bumped on each payload, so readers can tell a sync arrived. */
    private static volatile int received;

    private ClientMastery() {
    }

    /** Wire the incoming-sync handler and clear the mirror on disconnect. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MasteryPayload.TYPE, (payload, context) -> {
            last = payload;
            // Not atomic, but it is only written from the receiver; readers compare values to spot
            // a change.
            received++;
        });
        // The counter is left as is, so a reset is not reported as a sync.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                last = new MasteryPayload(List.of(), List.of(), List.of()));
    }

    public static int received() {
        return received;
    }

    /** The latest synced state. */
    public static MasteryPayload payload() {
        return last;
    }

    /** The player's rank in {@code skill} (0 = none); 0 when the skill is not in the payload. */
    public static int rank(Skill skill) {
        int i = skill.ordinal();
        // Lists are indexed by skill ordinal, so reordering Skill breaks the mapping.
        return i < last.ranks().size() ? last.ranks().get(i) : 0;
    }

    /** Halves earned within the current rank. */
    public static long into(Skill skill) {
        int i = skill.ordinal();
        return i < last.into().size() ? last.into().get(i) : 0L;
    }

    /** Halves needed to reach the next rank (the current rank's cost); 0 when unknown or maxed. */
    public static long cost(Skill skill) {
        int rank = rank(skill);
        // Costs are indexed by the current rank; a rank past the list's end counts as maxed and
        // costs 0.
        return rank >= last.costs().size() ? 0L : last.costs().get(rank);
    }

    /** Fraction of the way through the current rank, 0..1 (1.0 for an unknown cost, so a bar reads full). */
    public static double progress(Skill skill) {
        long cost = cost(skill);
        if (cost <= 0L) return 1.0;
        // Clamped, so a stale into above the cost still reads 1.0, e.g. 150 of 100 gives 1.0.
        return Math.max(0.0, Math.min(1.0, (double) into(skill) / (double) cost));
    }

    /** The roman numeral for a rank (0=""), clamped to 0..5. */
    public static String roman(int rank) {
        // Out-of-range ranks clamp, so 7 reads "V" and -1 reads "".
        return new String[] {"", "I", "II", "III", "IV", "V"}[Math.max(0, Math.min(5, rank))];
    }
}
