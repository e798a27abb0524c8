package no.garnera.ultimateskyblock.progress;

/**
 * Duck interface mixed onto the beacon block entity, exposing its pyramid levels and a per-beacon announcement slot.
 */
public interface BeaconLevels {

    /** The beacon's pyramid levels. */
    int ultimateskyblock$levels();

    /** The pyramid levels the beacon was last announced at. */
    int ultimateskyblock$announced();

    /**
     * Records the pyramid levels at which this beacon was last announced.
     */
    void ultimateskyblock$setAnnounced(int announced);
}
