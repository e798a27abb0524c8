package no.garnera.ultimateskyblock.client.fishing;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.util.Util;

import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.network.BitingPayload;
import no.garnera.ultimateskyblock.network.DecksPayload;
import no.garnera.ultimateskyblock.network.JournalPayload;
import no.garnera.ultimateskyblock.network.LandPayload;

import org.jspecify.annotations.Nullable;

/**
 * The catch journal, mirrored on the client. Inbound only: every mutation
 * belongs to the server.
 */
public final class ClientJournal {
    /** How long a clean landing's streak stays shown. */
    private static final long CLEAN_MS = 2500;

    /** How long a biting report stays current. */
    private static final long BITING_MS = 5000;

    private static List<JournalPayload.Entry> entries = List.of();
    private static Set<String> links = Set.of();
    private static Set<String> echoes = Set.of();
    private static List<DecksPayload.Deck> decks = List.of();
    private static int moon;
    /**
     * Minus one marks no sync yet, and a disconnect sets it back.
     */
    private static int dread = -1;
    private static BitingPayload biting = BitingPayload.NONE;

    /** When the last biting report arrived. */
    private static long bitingAt;
    private static int streak;
    private static long cleanUntil;

    private ClientJournal() {}

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(JournalPayload.TYPE, (payload, context) -> {
            entries = payload.entries();
            moon = payload.moon();
            dread = payload.dread();
            // Copied into immutable sets so the mirror cannot change after the payload is read.
            links = Set.copyOf(payload.links());
            echoes = Set.copyOf(payload.echoes());
        });
        ClientPlayNetworking.registerGlobalReceiver(DecksPayload.TYPE,
                (payload, context) -> decks = payload.decks());
        ClientPlayNetworking.registerGlobalReceiver(BitingPayload.TYPE, (payload, context) -> {
            biting = payload;
            bitingAt = Util.getMillis();
        });
        ClientPlayNetworking.registerGlobalReceiver(LandPayload.TYPE,
                (payload, context) -> onLand(payload));
        // Moon and the biting timestamp are kept across a disconnect; the reset biting report
        // alone makes biting() return NONE until a new one arrives.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            entries = List.of();
            dread = -1;
            links = Set.of();
            echoes = Set.of();
            decks = List.of();
            biting = BitingPayload.NONE;
            streak = 0;
            cleanUntil = 0;
        });
    }

    /** Records a landing's clean streak and queues its notes as toasts. */
    private static void onLand(LandPayload payload) {
        // A landing that is not clean clears the streak and hides it at once.
        streak = payload.clean() ? payload.streak() : 0;
        // For example a clean landing at 10,000 ms keeps its streak shown until 12,500 ms.
        cleanUntil = payload.clean() ? Util.getMillis() + CLEAN_MS : 0;
        for (LandPayload.Note note : payload.notes()) {
            ToastQueue.add(new FishingToast(note.title(), note.text(), note.icon()));
        }
    }

    /** The echoes from the last journal sync. */
    public static Set<String> echoes() {
        return echoes;
    }

    /** The links from the last journal sync. */
    public static Set<String> links() {
        return links;
    }

    public static List<JournalPayload.Entry> entries() {
        return entries;
    }

    /** The journal entry for a catch id, or null if there is none. */
    public static JournalPayload.@Nullable Entry entry(String id) {
        for (JournalPayload.Entry entry : entries) {
            if (entry.id().equals(id)) return entry;
        }
        return null;
    }

    public static List<DecksPayload.Deck> decks() {
        return decks;
    }

    public static int dread() {
        return dread;
    }

    public static int moon() {
        return moon;
    }

    public static int caught() {
        // Counts only entries caught at least once, scanning the whole list on every call.
        return (int) entries.stream().filter(e -> e.count() > 0).count();
    }

    /** The last biting report if it arrived within {@link #BITING_MS}, otherwise null. */
    public static @Nullable BitingPayload biting() {
        // For example a report at 1,000 ms stays current up to and including 6,000 ms.
        return Util.getMillis() - bitingAt <= BITING_MS ? biting : null;
    }

    /** The clean streak while it is still shown, otherwise 0. */
    public static int cleanStreak() {
        return Util.getMillis() < cleanUntil ? streak : 0;
    }
}
