package no.garnera.ultimateskyblock.ui;

/**
 * When a tap needs a second one: any item or level cost, or an irreversible grant regardless of price.
 */
public final class ConfirmRule {
    private ConfirmRule() {}

    public static boolean needsConfirm(int itemCost, int levelCost, boolean irreversible) {
        // A negative cost counts as free.
        return itemCost > 0 || levelCost > 0 || irreversible;
    }
}
