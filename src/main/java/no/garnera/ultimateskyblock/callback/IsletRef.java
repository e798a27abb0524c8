package no.garnera.ultimateskyblock.callback;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * One islet: its site id, its kind, the band it belongs to
 * ({@code lore/bands.json}), its ring, and its bounding box.
 */
public record IsletRef(String id, String kind, String band, int ring, BoundingBox box) {
    public IsletRef(String kind, String band, BoundingBox box) {
        // Without a site the id is empty and the ring 0.
        this("", kind, band, 0, box);
    }
}
