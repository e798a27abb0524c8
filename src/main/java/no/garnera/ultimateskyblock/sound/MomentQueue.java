package no.garnera.ultimateskyblock.sound;

import java.util.ArrayList;
import java.util.List;

/** Holds Skyblock music moments while they cannot play yet, then hands out one cue at a time. */
public final class MomentQueue {
    /**
     * until is the last tick the cue may still be handed out.
     */
    private record Entry(String id, long until) {}
    private final List<Entry> waiting = new ArrayList<>();

    public void offer(String id, long now) {
        // Duplicate ids are ignored, and the first offer's expiry is kept; each cue gets a
        // 600-tick window.
        if (waiting.stream().noneMatch(e -> e.id().equals(id))) waiting.add(new Entry(id, now + 600L));
    }

    /** Returns the one cue allowed now. Playback re-extends the window; an unresolved backlog stays frozen. */
    public String poll(long now, boolean momentPlaying, boolean blocked) {
        return poll(now, momentPlaying, blocked, false);
    }

    /**
     * During a fight only the {@code music.below} moment may be handed out; the rest of the
     * backlog has its expiry pushed back so it survives the fight.
     */
    public String poll(long now, boolean momentPlaying, boolean blocked, boolean fight) {
        // While a moment plays nothing is handed out, and every window restarts, so waiting cues
        // do not expire behind it.
        if (momentPlaying) { waiting.replaceAll(e -> new Entry(e.id(), now + 600L)); return ""; }
        if (fight) {
            waiting.replaceAll(e -> e.id().equals(MusicRules.BELOW) ? e : new Entry(e.id(), now + 600L));
        }
        // Expiry is checked after the extensions above, so cues held by a playing moment or a
        // fight survive.
        waiting.removeIf(e -> now > e.until());
        // When blocked, expired cues are still dropped, but windows are not extended.
        if (blocked) return "";
        for (int i = 0; i < waiting.size(); i++) {
            if (fight && !waiting.get(i).id().equals(MusicRules.BELOW)) continue;
            // First-in order: the oldest eligible cue is handed out and removed.
            return waiting.remove(i).id();
        }
        return "";
    }
    /** True once any waiting cue could be handed out. */
    public boolean ready(boolean fight) {
        // Ignores expiry, so this can be true for a cue the next poll drops.
        return waiting.stream().anyMatch(e -> !fight || e.id().equals(MusicRules.BELOW));
    }
    public List<String> waiting() { return waiting.stream().map(Entry::id).toList(); }
    public boolean isEmpty() { return waiting.isEmpty(); }
    public void clear() { waiting.clear(); }
}
