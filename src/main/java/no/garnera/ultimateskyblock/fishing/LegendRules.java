package no.garnera.ultimateskyblock.fishing;

/**
 * The strike conditions for the three legends outside the core circuit. Pure value logic over
 * facts the server measures.
 */
public final class LegendRules {
    private LegendRules() {}

    /** Night in the Overworld, a bell near, rung by hand within {@code bellTicks}, and the line
     * hung for at least {@code hangTicks}. */
    public static boolean bell(boolean night, boolean overworld, long ticksSinceHandRing,
                               int bellTicks, boolean bellNear, int lineHungTicks, int hangTicks) {
        // A ring exactly bellTicks ago still counts, and so does a line hung exactly hangTicks.
        return night && overworld && bellNear
                && ticksSinceHandRing <= bellTicks && lineHungTicks >= hangTicks;
    }

    /** Night or a squall, thunder or a squall, riding a ghast, with at least {@code need} void
     * blocks. */
    public static boolean dutchman(boolean nightOrSquall, boolean thunderOrSquall, boolean onGhast,
                                   int voidBlocks, int need) {
        return nightOrSquall && thunderOrSquall && onGhast
                && voidBlocks >= need;
    }

    /** Night, dread at least {@code need}, and a lantern in the off-hand. */
    public static boolean wisp(boolean night, int dread, int need, boolean lanternOffhand) {
        return night && dread >= need && lanternOffhand;
    }
}
