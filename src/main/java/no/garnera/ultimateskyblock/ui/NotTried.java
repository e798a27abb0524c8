package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Not tried yet: the systems come from one table for every player, but which rows a player sees
 * depends on what they have done.
 */
public final class NotTried {
    /**
     * The row cap the server sends; rows() may return fewer, never more.
     */
    public static final int MAX_ROWS = 12;

    public record Def(String id, String icon, String object, String verb,
            String lineKey, String whereKey, String lock, String triedBy, String triedFact) {
        /** The short name key is the line key with its trailing "line" replaced by "name". */
        public String nameKey() { return lineKey.substring(0, lineKey.length() - "line".length()) + "name"; }

        /** The tier of a {@code tier:<n>} lock, or 0 for any other lock. */
        public int lockTier() {
            // "tier:3" gives 3; a non-numeric tier throws NumberFormatException.
            return lock.startsWith("tier:") ? Integer.parseInt(lock.substring("tier:".length())) : 0;
        }
    }

    /**
     * A displayed row. ready=false means the player knows this system exists but has
     * not unlocked it yet.
     */
    public record Row(String id, boolean ready) {}

    private NotTried() {}

    /** The table is content, so it is read once and cached. */
    private static volatile List<Def> loaded;

    public static List<Def> defs() {
        List<Def> out = loaded;
        // Double-checked locking: the volatile field makes a list published by one thread fully
        // visible to others, and read() runs at most once on success.
        if (out == null) synchronized (NotTried.class) { if ((out = loaded) == null) loaded = out = read(); }
        return out;
    }

    public static Optional<Def> def(String id) {
        return defs().stream().filter(d -> d.id().equals(id)).findFirst();
    }

    private static final String RESOURCE = "/data/ultimateskyblock/systems.json";

    private static List<Def> read() {
        try (Reader reader = new InputStreamReader(
                NotTried.class.getResourceAsStream(RESOURCE), StandardCharsets.UTF_8)) {
            List<Def> out = new ArrayList<>();
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                // Every field is required; a missing one fails as a null getAsString and becomes
                // the IllegalStateException below.
                out.add(new Def(o.get("id").getAsString(), o.get("icon").getAsString(),
                        o.get("object").getAsString(), o.get("verb").getAsString(),
                        o.get("line_key").getAsString(), o.get("where_key").getAsString(),
                        o.get("lock").getAsString(), o.get("tried_by").getAsString(),
                        o.get("tried_fact").getAsString()));
            }
            // Immutable, so callers sharing the cached list cannot change it.
            return List.copyOf(out);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("could not load systems.json", e);
        }
    }

    /** The ids of the systems this deed counts as trying. */
    public static List<String> triedBy(String deed) {
        return defs().stream().filter(d -> d.triedBy().equals(deed)).map(Def::id).toList();
    }

    /**
     * What the player has tried: the stored marks, plus every system whose deed
     * happened or whose tried fact is present.
     */
    public static Set<String> tried(Set<String> marked, Set<String> facts) {
        Set<String> out = new HashSet<>(marked);
        for (Def d : defs()) {
            boolean byDeed = facts.contains("deed:" + d.triedBy());
            // An empty tried fact is skipped, so a blank column never matches a blank fact.
            boolean byFact = !d.triedFact().isEmpty() && facts.contains(d.triedFact());
            if (byDeed || byFact) out.add(d.id());
        }
        return out;
    }

    /**
     * Whether a lock is open: an empty lock always is, {@code tier:<n>} is checked
     * against the open tier, anything else is a name checked by the caller.
     */
    public static boolean lockOpen(String lock, int openTier, Predicate<String> named) {
        if (lock.isEmpty()) return true;
        if (lock.startsWith("tier:")) {
            // "tier:2" is open when the open tier is 2 or higher.
            return openTier >= Integer.parseInt(lock.substring("tier:".length()));
        }
        // Any lock that is neither empty nor a tier goes to the caller's predicate.
        return named.test(lock);
    }

    /**
     * Rows to show for the untried systems, cap enforced: unlocked rows rank above
     * locked ones. Locked rows are shown rather than hidden.
     */
    public static List<Row> rows(Set<String> tried, Predicate<String> lockOpen, int max) {
        List<Row> ready = new ArrayList<>();
        List<Row> later = new ArrayList<>();
        for (Def d : defs()) {
            // Tried systems are never shown, locked or not.
            if (tried.contains(d.id())) continue;
            boolean open = lockOpen.test(d.id());
            (open ? ready : later).add(new Row(d.id(), open));
        }
        ready.addAll(later);     // untried ready first, locked last -- both in authored order
        // max 0 yields no rows; the cap cuts locked rows first because they were appended last.
        return List.copyOf(ready.subList(0, Math.min(max, ready.size())));
    }
}
