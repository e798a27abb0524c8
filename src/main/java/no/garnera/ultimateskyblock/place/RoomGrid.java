package no.garnera.ultimateskyblock.place;

/**
 * What the room scan reads: each cell as a set of bits, so the scan itself
 * names no Minecraft type.
 */
public interface RoomGrid {
    /** Flags on the cell's bits. */
    int PASSABLE = 1;
    /**
     * An unloaded cell carries no other bits; RoomCheck reports it as Reason.UNLOADED and treats
     * the volume as a guess.
     */
    int UNLOADED = 2;
    int SKY = 4;
    int DOOR = 8;

    /** Requirement {@code i} is met when bit {@code REQ_SHIFT + i} is set. */
    int REQ_SHIFT = 4;

    /** Block light 0 to 15 sits from this bit up. */
    int LIGHT_SHIFT = 12;

    /**
     * What sits at a cell, as bits; any coordinate may be asked.
     */
    int cell(int x, int y, int z);

    int minY();
    int maxY();
}
