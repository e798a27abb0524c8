package no.garnera.ultimateskyblock.client.eater;

/**
 * Implemented by the screen that shows the ending: reports whether it is showing the ending.
 */
public interface EndingScreen {
    /**
     * The name carries the mod prefix so it does not clash when mixed into the screen.
     */
    boolean ultimateskyblock$ending();
}
