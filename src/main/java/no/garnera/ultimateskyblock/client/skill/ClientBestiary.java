package no.garnera.ultimateskyblock.client.skill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.bestiary.Bracket;
import no.garnera.ultimateskyblock.bestiary.Ledger;
import no.garnera.ultimateskyblock.network.BestiaryPayload;

import org.jspecify.annotations.Nullable;

/** The client's mirror of the player's bestiary ledger. */
public final class ClientBestiary {
    private static BestiaryPayload ledger = BestiaryPayload.NONE;
    /** The most recent non-empty list of rank-ups, kept until the next one or a disconnect. */
    private static List<BestiaryPayload.RankUp> lastRanks = List.of();
    private static Set<String> sighted = Set.of();
    /**
     * False until the first payload after connecting, so that payload only seeds the sighted set.
     */
    private static boolean primed;

    private ClientBestiary() {
    }

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BestiaryPayload.TYPE,
                (payload, context) -> onLedger(payload));
        // Resetting primed here means a reconnect again shows no sighting toasts for its first
        // payload.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ledger = BestiaryPayload.NONE;
            lastRanks = List.of();
            sighted = Set.of();
            primed = false;
        });
    }

    private static void onLedger(BestiaryPayload payload) {
        ledger = payload;
        Set<String> now = new HashSet<>();
        for (BestiaryPayload.Entry entry : payload.entries()) {
            if (!entry.sighted()) continue;
            now.add(entry.kind());
            // Only toast sightings new since the last payload, so the first payload
            // after logging in shows no toasts.
            if (primed && !entry.known() && !sighted.contains(entry.kind())) {
                BestiaryToast.sighted(entry.kind());
            }
        }
        // Replaced wholesale, so a creature missing from a payload counts as new if it comes back.
        sighted = now;
        primed = true;
        for (BestiaryPayload.RankUp up : payload.rankUps()) {
            BestiaryToast.show(up);
        }
        // An empty rank-up list leaves the previous one in place.
        if (!payload.rankUps().isEmpty()) lastRanks = payload.rankUps();
    }

    /** The most recently received promotions. */
    public static List<BestiaryPayload.RankUp> lastRanks() {
        return lastRanks;
    }

    public static List<BestiaryPayload.Entry> entries() {
        return ledger.entries();
    }

    /** The entry for one creature, or {@code null} if the server never sent it. */
    public static BestiaryPayload.@Nullable Entry entry(String kind) {
        // A linear scan; each rank or halves lookup by name walks the whole list.
        for (BestiaryPayload.Entry entry : ledger.entries()) {
            if (entry.kind().equals(kind)) return entry;
        }
        return null;
    }

    /** The halves recorded for a creature, 0 if it has no entry. */
    public static int halves(String kind) {
        BestiaryPayload.Entry entry = entry(kind);
        return entry == null ? 0 : entry.halves();
    }

    /** The bracket a creature sorts in. */
    public static Bracket bracket(BestiaryPayload.Entry entry) {
        return Bracket.byIndex(entry.bracket());
    }

    /** One bracket's I-to-V thresholds from the shared table; missing ones are effectively unreachable. */
    public static int[] thresholds(Bracket bracket) {
        // The table is flat, five entries per bracket in bracket order: bracket 2's rank III sits
        // at index 12.
        java.util.List<Integer> all = ledger.thresholds();
        int[] out = new int[5];
        for (int i = 0; i < 5; i++) {
            int at = bracket.ordinal() * 5 + i;
            // 1073741823 is 2^30 - 1, far beyond any count of halves.
            out[i] = at < all.size() ? all.get(at) : 1073741823;
        }
        return out;
    }

    /** A creature's rank from its bracket's thresholds. */
    public static int rank(BestiaryPayload.Entry entry) {
        return Ledger.rank(entry.halves(), thresholds(bracket(entry)));
    }

    /** Halves still needed for the next rank. */
    public static int nextHalves(BestiaryPayload.Entry entry) {
        return Ledger.nextHalves(entry.halves(), thresholds(bracket(entry)));
    }

    public static int rank(String kind) {
        BestiaryPayload.Entry entry = entry(kind);
        return entry == null ? 0 : rank(entry);
    }

    public static List<String> echoes() {
        return ledger.echoes();
    }

    public static int marks() {
        return ledger.marks();
    }

    public static List<BestiaryPayload.Grudge> grudges() {
        return ledger.grudges();
    }

    public static List<String> crew() {
        return ledger.crew();
    }

    public static int readRange() {
        return ledger.readRange();
    }

    public static int weakSpotPercent() {
        return ledger.weakSpotPercent();
    }

    public static int guardPercent() {
        return ledger.guardPercent();
    }

    public static double rarePerRank() {
        return ledger.rarePerRank();
    }
}
