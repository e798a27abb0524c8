package no.garnera.ultimateskyblock.ui;

/** Chooses the one route a Notes key press takes: reward, then held item, then aimed object, then recap or goal. */
public final class NotesRoute {
    public enum Route { REWARD, HOW, OBJECT, RECAP, GOAL }

    private NotesRoute() {}

    /**
     * The checks run in order, so a waiting reward hides everything else and a held item hides the
     * aimed object.
     */
    public static Route choose(boolean somethingWaits, boolean handHasItem, boolean targetHasNotes, boolean recapPending) {
        if (somethingWaits) return Route.REWARD;
        if (handHasItem) return Route.HOW;
        if (targetHasNotes) return Route.OBJECT;
        return recapPending ? Route.RECAP : Route.GOAL;
    }
}
