package no.garnera.ultimateskyblock.eater;

/**
 * Rules for the summon: each check can refuse, and the crew size is clamped.
 */
public final class SummonRules {
    /** Why a summon is refused; NONE when it goes ahead. */
    public enum Refusal {
        NONE,
        OFF,
        NOT_ANSWERED,
        NO_EGG,
        NOT_OVERWORLD,
        DAY,
        FESTIVAL,
        ARENA,
        BOBBER
    }

    public record Checks(
            boolean on,
            Eater.Stage stage,
            boolean overworld,
            boolean night,
            boolean festival,
            boolean egg,
            boolean arena,
            boolean bobber) {
    }

    private SummonRules() {}

    /** The checks in order; the first failing one is returned. */
    public static Refusal check(Checks c) {
        // Order decides which refusal is reported when several fail.
        if (!c.on()) {
            return Refusal.OFF;
        }
        if (c.stage() != Eater.Stage.ANSWERED) {
            return Refusal.NOT_ANSWERED;
        }
        if (!c.egg()) {
            return Refusal.NO_EGG;
        }
        if (!c.overworld()) {
            return Refusal.NOT_OVERWORLD;
        }
        if (!c.night()) {
            return Refusal.DAY;
        }
        if (c.festival()) {
            return Refusal.FESTIVAL;
        }
        // Refusals fire when the arena or bobber check is false, unlike festival, which refuses
        // when true.
        if (!c.arena()) {
            return Refusal.ARENA;
        }
        return c.bobber() ? Refusal.NONE : Refusal.BOBBER;
    }

    /** Whether a refusal is spoken: not for NONE, OFF, NOT_ANSWERED or NO_EGG. */
    public static boolean speaks(Refusal refusal) {
        // The first three checks stay silent, so only later refusals are voiced.
        return refusal != SummonRules.Refusal.NONE
                && refusal != SummonRules.Refusal.OFF
                && refusal != SummonRules.Refusal.NOT_ANSWERED
                && refusal != SummonRules.Refusal.NO_EGG;
    }

    /** The crew size, clamped to 1..3. */
    public static int crew(int roller) {
        // Any roll below 1 gives 1 and any above 3 gives 3.
        return Math.max(1, Math.min(3, roller));
    }
}
