/*
 * Holds the Ledger's sprite identifiers as mutable static fields, each built by sprite() under the
 * ultimateskyblock namespace with a path prefix chosen by the highContrast flag. Because
 * highContrast has no initializer, it is still false when the field initializers run, so every
 * field starts on the ledger/ set. refresh() works out the wanted mode from the forced override or
 * the game's high-contrast option; only when that differs from the current mode does it flip the
 * flag, rebuild every field through load(), and tell Sprites. Callers should read the fields when
 * drawing rather than keep copies, since load() replaces them.
 */
package no.garnera.ultimateskyblock.client.ledger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.ui.Sprites;

import org.jspecify.annotations.Nullable;

/**
 * The Ledger's skin sprite set. Every id is resolved per `high_contrast` -- toggling it
 * re-resolves every field and calls {@link Sprites#useHighContrast}.
 */
public final class LedgerSprites {
    // Not constants -- swapped to the ledger_hc/ variants when the setting is on.
    public static Identifier FRAME = sprite("frame");
    public static Identifier HEADER = sprite("header");
    public static Identifier CREST = sprite("crest");

    public static Identifier PLATE = sprite("plate");
    public static Identifier PLATE_HOVER = sprite("plate_hover");
    public static Identifier PLATE_PICKED = sprite("plate_picked");
    public static Identifier PLATE_OFF = sprite("plate_off");

    public static Identifier BUTTON = sprite("button");
    public static Identifier BUTTON_HOVER = sprite("button_hover");
    public static Identifier BUTTON_PRIMARY = sprite("button_primary");
    public static Identifier BUTTON_OFF = sprite("button_off");

    public static Identifier PARCHMENT = sprite("parchment");
    public static Identifier TAB = sprite("tab");
    public static Identifier TAB_OFF = sprite("tab_off");
    public static Identifier CHIP = sprite("chip");
    public static Identifier CHIP_NO = sprite("chip_no");
    public static Identifier KEYCAP = sprite("keycap");

    public static Identifier BAR_FRAME = sprite("bar_frame");
    public static Identifier BAR_FILL = sprite("bar_fill");
    public static Identifier BAR_FILL_MASTERY = sprite("bar_fill_mastery");
    public static Identifier FOCUS_CORNER = sprite("focus_corner");

    public static Identifier GLYPH_CHECK = sprite("glyph_check");
    public static Identifier GLYPH_CROSS = sprite("glyph_cross");
    public static Identifier GLYPH_LOCK = sprite("glyph_lock");
    public static Identifier GLYPH_CLOCK = sprite("glyph_clock");
    public static Identifier GLYPH_HEART = sprite("glyph_heart");
    public static Identifier GLYPH_HEART_EMPTY = sprite("glyph_heart_empty");
    public static Identifier GLYPH_STAR = sprite("glyph_star");
    public static Identifier GLYPH_ARROW = sprite("glyph_arrow");
    public static Identifier GLYPH_DOT = sprite("glyph_dot");
    public static Identifier GLYPH_BANG = sprite("glyph_bang");

    private LedgerSprites() {
    }

    /**
     * The mode the sprite fields currently reflect; false at start, matching the ledger/ ids the
     * initializers built.
     */
    private static boolean highContrast;
    /** Override; {@code null} follows the `high_contrast` setting. */
    private static @Nullable Boolean forced;

    /**
     * Re-resolves every sprite field if the wanted contrast mode differs from the
     * current one.
     */
    public static void refresh() {
        Minecraft minecraft = Minecraft.getInstance();
        // A set override wins; otherwise the option is read, and while options is still null the
        // wanted mode is false. Example: forced null, option on, highContrast false gives want
        // true, so the fields switch to ledger_hc/.
        boolean want = forced != null ? forced : minecraft.options != null
                && minecraft.options.highContrast().get();
        // Nothing happens when the mode is unchanged, so repeated calls neither rebuild the fields
        // nor notify Sprites again.
        if (want != highContrast) {
            // Must be set before load(), because sprite() reads this flag; in the other order the
            // fields would be rebuilt with the old prefix.
            highContrast = want;
            load();
            Sprites.useHighContrast(want);
        }
    }

    /** Forces the high-contrast pack on/off; {@code null} restores the setting. */
    public static void force(@Nullable Boolean highContrastSet) {
        // force(false) keeps the normal set even with the option on; force(null) hands control
        // back to the option on this same refresh.
        forced = highContrastSet;
        refresh();
    }

    /**
     * Reports the mode last applied by refresh(), which can differ from the option until refresh()
     * runs again.
     */
    public static boolean highContrast() {
        return highContrast;
    }

    /**
     * Must name the same fields as the initializers above; a field left out here keeps its old
     * prefix after a toggle.
     */
    private static void load() {
        FRAME = sprite("frame");
        HEADER = sprite("header");
        CREST = sprite("crest");
        PLATE = sprite("plate");
        PLATE_HOVER = sprite("plate_hover");
        PLATE_PICKED = sprite("plate_picked");
        PLATE_OFF = sprite("plate_off");
        BUTTON = sprite("button");
        BUTTON_HOVER = sprite("button_hover");
        BUTTON_PRIMARY = sprite("button_primary");
        BUTTON_OFF = sprite("button_off");
        PARCHMENT = sprite("parchment");
        TAB = sprite("tab");
        TAB_OFF = sprite("tab_off");
        CHIP = sprite("chip");
        CHIP_NO = sprite("chip_no");
        KEYCAP = sprite("keycap");
        BAR_FRAME = sprite("bar_frame");
        BAR_FILL = sprite("bar_fill");
        BAR_FILL_MASTERY = sprite("bar_fill_mastery");
        FOCUS_CORNER = sprite("focus_corner");
        GLYPH_CHECK = sprite("glyph_check");
        GLYPH_CROSS = sprite("glyph_cross");
        GLYPH_LOCK = sprite("glyph_lock");
        GLYPH_CLOCK = sprite("glyph_clock");
        GLYPH_HEART = sprite("glyph_heart");
        GLYPH_HEART_EMPTY = sprite("glyph_heart_empty");
        GLYPH_STAR = sprite("glyph_star");
        GLYPH_ARROW = sprite("glyph_arrow");
        GLYPH_DOT = sprite("glyph_dot");
        GLYPH_BANG = sprite("glyph_bang");
    }

    private static Identifier sprite(String name) {
        // For example, "glyph_check" resolves to ultimateskyblock:ledger_hc/glyph_check when
        // highContrast is true and to ultimateskyblock:ledger/glyph_check otherwise.
        return Identifier.fromNamespaceAndPath("ultimateskyblock",
                (highContrast ? "ledger_hc/" : "ledger/") + name);
    }
}
