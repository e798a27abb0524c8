package no.garnera.ultimateskyblock.sound;

import java.util.Collection;

/** The per-player memory behind the music: when music last started, when the last moment played, and what played last.
 *  It advances one tick at a time and never consults the wall clock, so the whole rotation can be driven
 *  deterministically in tests. */
public final class MusicMemory {
    private long now;
    /**
     * A value of -1 means never; forget restores it, so the next start is not treated as a
     * continuation.
     */
    private long lastStart = -1L, lastMoment = -1L;
    private String last = "";

    public void tick() { now++; }
    public long now() { return now; }
    public long lastStart() { return lastStart; }

    /** Ask for the next slot song; an empty result starts no song and leaves the gap clock untouched. */
    public String slot(MusicRules.Facts facts, Collection<String> shipped, double roll) {
        // The rules get the current tick, the last start, and the last song so they can enforce
        // the gap and avoid repeats.
        String pick = MusicRules.slot(facts, shipped, now, lastStart, last, roll);
        // Both the gap clock and the last song change only when a song actually starts.
        if (!pick.isEmpty()) { lastStart = now; last = pick; }
        return pick;
    }

    public boolean momentAllowed() { return MusicRules.momentAllowed(now, lastMoment); }

    /** Start a moment if the moment gap allows it, stamping both clocks. */
    public boolean moment(String id) {
        // Unknown ids are refused before the gap is checked.
        if (!MusicRules.MOMENTS.contains(id) || !momentAllowed()) return false;
        lastMoment = now;
        // A moment also stamps lastStart, so it holds off the next slot song as a song start
        // would.
        lastStart = now;
        return true;
    }

    /** Stamp a moment taken from the queue; it skips the moment gap check. */
    public boolean queuedMoment(String id) {
        // Only the known-id check is kept.
        if (!MusicRules.MOMENTS.contains(id)) return false;
        lastMoment = now;
        lastStart = now;
        return true;
    }

    /** On leaving the world: the next one is not a continuation of this one. */
    public void forget() { lastStart = -1L; lastMoment = -1L; last = ""; }
}
