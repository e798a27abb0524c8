package no.garnera.ultimateskyblock.ui;

/** The HUD mode cycle. */
public final class HudMode {
    private HudMode() {}

    /** compact → full → off → compact; an unknown setting lands on compact. */
    public static String next(String current) {
        // A null setting throws here; switch on a String does not take null.
        return switch (current) {
            case "compact" -> "full";
            case "full" -> "off";
            default -> "compact";
        };
    }
}
