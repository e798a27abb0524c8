/*
 * Pure static rules for trader sales and regard; no method keeps state.
 */
package no.garnera.ultimateskyblock.trader;

public final class WareRules {

    public enum Ware { FINE, PLAIN, MATERIAL, NONE }

    private WareRules() {
    }

    public static int mapLine(int heldStanding, int minStanding, int uses, boolean castaway, boolean mapEmpty) {
        // For example, uses 3 with standing 5 against a minimum of 4 gives 3; castaway or an empty
        // map gives 0.
        return (uses > 0 && !castaway && !mapEmpty && heldStanding >= minStanding) ? uses : 0;
    }

    public static int pellPrice(int bossTier, int[] prices) {
        // Subtracts two from the tier and clamps the result into the array, so tiers 1 and 2 both
        // use index 0 and high tiers use the last price; an empty array throws.
        return prices[Math.max(0, Math.min(prices.length - 1, bossTier - 2))];
    }

    public static boolean pellMay(int soldThisVisit, int perVisit) {
        return soldThisVisit < perVisit;
    }

    public static int miraRegard(Ware ware, int loved, int plain, int material) {
        return switch (ware) {
            case FINE -> loved;
            // FINE passes loved through unclamped, while PLAIN and MATERIAL never go below 0.
            case PLAIN -> Math.max(0, plain);
            case MATERIAL -> Math.max(0, material);
            case NONE -> 0;
        };
    }
}
