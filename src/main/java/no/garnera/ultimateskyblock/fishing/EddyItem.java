package no.garnera.ultimateskyblock.fishing;

/** Per-item eddy state carried by item entities. */
public interface EddyItem {
    /** The Y the current fall is measured from, or NaN if unset. */
    double ultimateskyblock$restY();

    void ultimateskyblock$setRestY(double restY);

    /** Ticks of hold left; 0 means free, negative means already released once. */
    int ultimateskyblock$eddy();

    void ultimateskyblock$setEddy(int eddy);
}
