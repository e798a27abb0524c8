package no.garnera.ultimateskyblock.ui;

/** People-mark choice. A ghost wins over away; away needs the idle time to reach the threshold. */
public final class CrewMarkRules {
    public enum Mark { NONE, GHOST, AWAY }

    private CrewMarkRules() {}

    public static Mark choose(boolean ghost, long idleTicks, int awayAfterTicks) {
        if (ghost) return Mark.GHOST;
        // The threshold is inclusive. An awayAfterTicks of 0 or less marks everyone who is not a
        // ghost as away.
        return idleTicks >= awayAfterTicks ? Mark.AWAY : Mark.NONE;
    }
}
