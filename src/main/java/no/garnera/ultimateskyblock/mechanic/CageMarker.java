package no.garnera.ultimateskyblock.mechanic;

/**
 * Implemented by spawners that can carry one current cage token.
 */
public interface CageMarker {
    /**
     * Returns the current token, empty when the spawner is not a cage.
     */
    String skyblock$cage();

    /**
     * Replaces any earlier token.
     */
    void skyblock$cage(String token);
}
