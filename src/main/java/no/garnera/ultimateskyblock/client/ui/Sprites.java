package no.garnera.ultimateskyblock.client.ui;

import net.minecraft.resources.Identifier;

/**
 * Which sprite to paint, from either the normal ledger set or the high-contrast one.
 * Callers read these fields each time they draw, so switching sets takes effect on the next frame.
 */
public final class Sprites {

    /** The normal set, or the high-contrast one. */
    private static String set = "ledger/";

    /**
     * Non-final so useHighContrast can reassign them; callers must not cache these values.
     */
    public static Identifier PANEL = ledger("frame");
    public static Identifier PANEL_INSET = ledger("plate_off");
    public static Identifier CHIP = ledger("plate");
    public static Identifier CHIP_PICKED = ledger("plate_picked");
    /**
     * Locked chips and the panel inset share the plate_off sprite.
     */
    public static Identifier CHIP_LOCKED = ledger("plate_off");
    public static Identifier BAR_FRAME = ledger("bar_frame");
    public static Identifier BAR_FILL = ledger("bar_fill");
    /**
     * PIP and DOT both use glyph_dot.
     */
    public static Identifier PIP = ledger("glyph_dot");
    public static Identifier DOT = ledger("glyph_dot");

    /** Placeholder id for something not known yet; not part of either set. */
    public static final Identifier UNKNOWN = Identifier.fromNamespaceAndPath("ultimateskyblock", "unknown");

    private Sprites() {}

    /** Switches every sprite to the high-contrast set, or back to the normal one. */
    public static void useHighContrast(boolean on) {
        // set is assigned before the fields are rebuilt, because ledger() reads it.
        set = on ? "ledger_hc/" : "ledger/";
        // This list has to match the initialisers above, or a sprite would be left on the old set.
        PANEL = ledger("frame");
        PANEL_INSET = ledger("plate_off");
        CHIP = ledger("plate");
        CHIP_PICKED = ledger("plate_picked");
        CHIP_LOCKED = ledger("plate_off");
        BAR_FRAME = ledger("bar_frame");
        BAR_FILL = ledger("bar_fill");
        PIP = ledger("glyph_dot");
        DOT = ledger("glyph_dot");
    }

    private static Identifier ledger(String path) {
        return Identifier.fromNamespaceAndPath("ultimateskyblock", set + path);
    }
}
