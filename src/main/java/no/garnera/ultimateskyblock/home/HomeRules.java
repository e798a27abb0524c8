package no.garnera.ultimateskyblock.home;

import no.garnera.ultimateskyblock.trader.Persona;

/** Pure rules for homes: claim decisions, discounts, prices and asking. */
public final class HomeRules {

    /** The outcome of an attempt to claim a room. */
    public enum Decision {
        OK,
        NOT_VALID,
        UNCHECKED,
        TAKEN,
        SHORT,
    }

    private HomeRules() {
    }

    /** What a claim attempt results in; the checks run in this order. */
    public static Decision decide(boolean valid, boolean verdict, boolean taken, int price, int spare) {
        // The order matters: an unchecked room reports UNCHECKED even when it is also taken or too
        // costly.
        if (!verdict) {
            return Decision.UNCHECKED;
        }
        if (!valid) {
            return Decision.NOT_VALID;
        }
        if (taken) {
            return Decision.TAKEN;
        }
        // Equality passes, so a price exactly equal to spare is OK.
        return price > spare ? Decision.SHORT : Decision.OK;
    }

    /** The discount without a comfort bonus. */
    public static int discountPercent(int base, int biomeBonus, int neighbourBonus, int max) {
        return discountPercent(base, biomeBonus, neighbourBonus, 0, max);
    }

    /** The sum of all bonuses, clamped to between 0 and {@code max}. */
    public static int discountPercent(int base, int biomeBonus, int neighbourBonus, int cosyBonus, int max) {
        // Clamped after summing, so a negative bonus can offset others; for example 10+5+(-20)+0
        // with max 50 gives 0.
        return Math.max(0, Math.min(max, base + biomeBonus + neighbourBonus + cosyBonus));
    }

    /** The bonus a persona's taste for a biome pays; neutral and disliked pay nothing. */
    public static int biomeBonus(Tastes.Taste taste, int liked, int loved) {
        return switch (taste) {
            case LOVED -> loved;
            case LIKED -> liked;
            case NEUTRAL, DISLIKED -> 0;
        };
    }

    /** The price after the discount, the saving rounded up, but never below one emerald. */
    public static int price(int emeralds, int discountPercent) {
        // The saving rounds up, so 7 emeralds at 10% save ceil(0.7) = 1 and cost 6.
        int saving = (int) Math.ceil(emeralds * discountPercent / 100.0);
        // The floor of one holds even at 100%: 5 emeralds at 100% cost 1.
        return Math.max(1, emeralds - saving);
    }

    /**
     * Whether a persona may ask for a home: the player joined, the persona has not asked and is not
     * housed, the tier is high enough, and there were enough visits or trades.
     */
    public static boolean mayAsk(int heldTier, int visitsBefore, int tradesBefore,
            int askTier, int askVisits, int askTrades, boolean joined, boolean asked, boolean housed) {
        // Trades count only after at least one visit and only when askTrades is positive, so a
        // zero trade threshold never qualifies on its own.
        boolean enough = visitsBefore >= askVisits || (visitsBefore >= 1 && askTrades > 0 && tradesBefore >= askTrades);
        return joined && !asked && !housed && heldTier >= askTier && enough;
    }

    /** The persona this one likes as a neighbour: the next one in order, wrapping around. */
    public static Persona likesNeighbour(Persona persona) {
        Persona[] all = Persona.values();
        // The last persona wraps to the first; with a single persona it likes itself.
        return all[(persona.ordinal() + 1) % all.length];
    }
}
