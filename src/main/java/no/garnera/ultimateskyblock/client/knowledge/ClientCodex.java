package no.garnera.ultimateskyblock.client.knowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import no.garnera.ultimateskyblock.client.fishing.ClientJournal;
import no.garnera.ultimateskyblock.client.skill.ClientBestiary;
import no.garnera.ultimateskyblock.network.CodexPayload;
import no.garnera.ultimateskyblock.ui.CodexBits;
import no.garnera.ultimateskyblock.ui.SourcesIndex;

import org.jspecify.annotations.Nullable;

/**
 * Client-side mirror of which items the player has found and which lore entries they know.
 */
public final class ClientCodex {

    /**
     * This category is left out of categories(), so it never appears on the page and is not
     * counted.
     */
    public static final String OTHER = "other";

    private static Set<String> have = Set.of();
    private static Set<String> lore = Set.of();
    /**
     * Items the player has looked at, so that "new" means "arrived since you looked".
     *
     * <p>The first payload after joining is recorded here in full, so only what arrives after it
     * counts as new. Cleared on disconnect.
     */
    private static final Set<String> VIEWED = new HashSet<>();
    /** Whether the first payload since joining has been recorded in {@link #VIEWED}. */
    private static boolean primed;

    /**
     * Built once from the shared index and kept for the rest of the session; reset does not clear
     * it.
     */
    private static @Nullable List<String> categoryList;
    /**
     * Item ids by category, cached; {@link #FOUND} holds per-category counts, recomputed whenever a
     * payload arrives.
     */
    private static final Map<String, List<String>> ITEMS = new HashMap<>();
    private static final Map<String, Integer> FOUND = new HashMap<>();
    private static int foundAll;
    private static int totalAll;
    /** Bumped whenever anything the page draws has changed. */
    private static int version;

    private ClientCodex() {}

    /** Listens for codex payloads and clears the state on disconnect. */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                CodexPayload.TYPE,
                (payload, context) -> onPayload(payload));
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> reset());
    }

    static void onPayload(CodexPayload payload) {
        Set<String> now = CodexBits.decode(
                payload.bits(), SourcesIndex.sortedItems());
        // Only the first payload after joining marks everything as viewed, so items already owned
        // never show as new.
        if (!primed) {
            VIEWED.addAll(now);
            primed = true;
        }
        have = now;
        // Copied so later changes to the payload's list do not reach the lore set.
        lore = Set.copyOf(payload.lore());
        recount();
    }

    /** Recomputed only when a payload arrives, so drawing reads counters and never walks a set. */
    private static void recount() {
        FOUND.clear();
        foundAll = 0;
        totalAll = 0;
        // Counts cover only categories(), so items under OTHER are not in total() or found().
        for (String category : categories()) {
            int n = 0;
            List<String> all = items(category);
            for (String item : all) n += have.contains(item) ? 1 : 0;
            FOUND.put(category, n);
            foundAll += n;
            totalAll += all.size();
        }
        version++;
    }

    /** The current change counter, for noticing that something has changed. */
    public static int version() {
        return version;
    }

    /** Forgets everything; called on disconnect. */
    static void reset() {
        // Recounting empty sets leaves every count at zero, but the totals still come from the
        // index.
        have = Set.of();
        lore = Set.of();
        VIEWED.clear();
        primed = false;
        recount();
    }

    public static boolean has(String item) {
        return have.contains(item);
    }

    public static boolean loreKnown(String id) {
        return lore.contains(id);
    }

    /** How many lore entries the player knows. */
    public static int loreCount() {
        return lore.size();
    }

    /** Whether the echo has been collected in either the fishing journal or the bestiary. */
    public static boolean echoCollected(String echo) {
        return ClientJournal.echoes().contains(echo)
                || ClientBestiary.echoes().contains(echo);
    }

    public static boolean isNew(String item) {
        return have.contains(item) && !VIEWED.contains(item);
    }

    public static void viewed(String item) {
        // The version is bumped only when the item was not already viewed, so repeat views cause
        // no redraw.
        if (VIEWED.add(item)) version++;
    }

    /** The shared index's categories, in its order, without {@link #OTHER}. */
    public static List<String> categories() {
        if (categoryList == null) {
            List<String> out = new ArrayList<>(SourcesIndex.shared().categories());
            out.remove(OTHER);
            categoryList = List.copyOf(out);
        }
        return categoryList;
    }

    public static List<String> items(String category) {
        // Each category's list is computed once and kept; the index is assumed not to change.
        return ITEMS.computeIfAbsent(category, c -> List.copyOf(SourcesIndex.shared().itemsIn(c)));
    }

    public static int found(String category) {
        return FOUND.getOrDefault(category, 0);
    }

    public static int total() {
        return totalAll;
    }

    public static int found() {
        return foundAll;
    }

    /** How many found items have not been viewed yet. */
    public static int newCount() {
        // This walks the set on every call, unlike the cached counters.
        return (int) have.stream().filter(item -> !VIEWED.contains(item)).count();
    }

    /** Feeds a payload in directly, the same way the registered receiver does. */
    public static void accept(CodexPayload payload) {
        onPayload(payload);
    }
}
