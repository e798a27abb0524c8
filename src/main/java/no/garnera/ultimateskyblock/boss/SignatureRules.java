package no.garnera.ultimateskyblock.boss;

/**
 * The pure signature rules. No Minecraft types, no level, no player: every
 * function here is checkable without a running server. The world-touching work
 * is done elsewhere and asks this side for the numbers.
 */
public final class SignatureRules {
    private SignatureRules() {
    }

    /** A Soul flurry can be worth at most this much more than the bare hit... */
    public static final double SOUL_BONUS_MAX = 4.0;
    /** ...and a mercy tap can heal at most this many hearts. */
    public static final double SOUL_HEAL_HEARTS_MAX = 2.0;
    /**
     * This minimum matches the floor that soulEvery applies.
     */
    public static final int SOUL_KILLS_MIN = 4;
    /** Largest share of the damage a splinter may carry. */
    public static final double SPLINTER_SHARE_MAX = 0.5;
    public static final double SPLINTER_RADIUS_MAX = 2.0;

    /** Caps on a Rally's reach and length. */
    public static final double RALLY_RADIUS_MAX = 16.0;
    public static final double RALLY_SECONDS_MAX = 8.0;

    /** Kill count after one more kill, capped at the charge threshold. Pairs with {@link #soulEvery}. */
    public static int soulKillsAfter(int kills, int every) {
        // The count stops at the threshold, so extra kills while charged do not build up. Example:
        // every 2 gives a threshold of 4.
        return Math.min(kills + 1, soulEvery(every));
    }

    public static boolean soulCharged(int kills, int every) {
        return kills >= soulEvery(every);
    }

    /** Kills needed for a charge; never fewer than 4. */
    public static int soulEvery(int every) {
        return Math.max(SOUL_KILLS_MIN, every);
    }

    public static double soulBonus(double bonus) {
        return Math.min(SOUL_BONUS_MAX, Math.max(0.0, bonus));
    }

    public static float soulHeal(double hearts) {
        // Hearts are clamped to 0 through 2 and then doubled into health points. Example: 3 hearts
        // heals 4.0.
        return (float) (Math.min(SOUL_HEAL_HEARTS_MAX, Math.max(0.0, hearts)) * 2.0);
    }

    public static double splinterShare(double share) {
        return Math.min(SPLINTER_SHARE_MAX, Math.max(0.0, share));
    }

    public static float splinterDamage(float damage, double share) {
        return (float) (damage * splinterShare(share));
    }

    public static final double BLINK_MAX = 12.0;
    public static final int BLINK_COOLDOWN_MIN_SECONDS = 20;

    /** Blink distance, stopping 0.6 blocks short of the clear space ahead. */
    public static double blinkDistance(double max, double clearAhead) {
        // Example: with 5 clear blocks and a max of 12, the blink goes 4.4 blocks; less than 0.6
        // clear gives 0.
        return Math.max(0.0, Math.min(max, clearAhead - 0.6));
    }

    public static double blinkMax(double distance) {
        return Math.min(BLINK_MAX, Math.max(0.0, distance));
    }

    public static double rallyRadius(double radius) {
        return Math.min(RALLY_RADIUS_MAX, Math.max(0.0, radius));
    }

    /** Cooldown in ticks, at least 20 seconds; fractional seconds are dropped. */
    public static int blinkCooldownTicks(double seconds) {
        // The cast comes before the multiply, so 20.9 seconds gives 400 ticks, not 418.
        return (int) Math.max(BLINK_COOLDOWN_MIN_SECONDS, seconds) * 20;
    }

    public static boolean ready(long since, long now, int cooldownTicks) {
        // A negative since means never used, so the action is ready at once.
        return since < 0 || now - since >= cooldownTicks;
    }

    public static int ashWardCooldownTicks(double seconds) {
        // Negative seconds give 0 ticks, and fractions are cut before the multiply.
        return (int) Math.max(0.0, seconds) * 20;
    }

    public static boolean pilfer(double chance, double roll) {
        // A roll equal to the chance fails. A chance of 0 never pilfers, and a chance above every
        // possible roll always does.
        return roll < chance;
    }

    /** Potion amplifier for a speed level (level 1 is amplifier 0). */
    public static int rallyAmplifier(double speedLevel) {
        // Fractional levels are cut, and level 0 or below gives amplifier 0.
        return Math.max(0, (int) speedLevel - 1);
    }

    public static int rallyTicks(double seconds) {
        // Example: 8.7 seconds is capped at 8.0, giving 160 ticks.
        return (int) Math.min(RALLY_SECONDS_MAX, Math.max(0.0, seconds)) * 20;
    }

    /** Pull step, stopping 1.5 blocks from the target. */
    public static double undertowStep(double blocks, double distance) {
        // Example: pulling 3 blocks toward a target 2 blocks away moves only 0.5.
        return Math.max(0.0, Math.min(blocks, distance - 1.5));
    }

    /** Recoil speed, growing with the cancelled damage and capped at 1.1. */
    public static double bounceSpeed(float cancelledDamage) {
        // Example: 10 cancelled damage gives 0.9. The cap of 1.1 is reached at 15 damage.
        return Math.min(1.1, 0.5 + cancelledDamage * 0.04);
    }
}
