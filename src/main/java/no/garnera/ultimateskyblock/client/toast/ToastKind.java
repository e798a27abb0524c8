package no.garnera.ultimateskyblock.client.toast;

/**
 * Every notification toast's header, colour, dwell time and sound cue, in one place.
 */
public enum ToastKind {
    /**
     * Colours are signed ARGB ints, so values with full alpha appear negative.
     */
    DISCOVERY(5_000, "toast.ultimateskyblock.class.discovery", -22016, "toast.discovery"),
    LEVEL(4_000, "toast.ultimateskyblock.class.level", -11141121, "toast.level"),
    WARNING(7_000, "toast.ultimateskyblock.class.warning", -30584, "toast.warning"),
    ;

    /** How long the toast stays, before the game's display-time multiplier. */
    public final long baseMs;
    public final String headerKey;
    public final int colour;

    /** The sound row played when the toast appears. */
    public final String soundCue;

    ToastKind(long baseMs, String headerKey, int colour, String soundCue) {
        // Field order here does not matter; each field is assigned exactly once.
        this.soundCue = soundCue;
        this.baseMs = baseMs;
        this.headerKey = headerKey;
        this.colour = colour;
    }
}
