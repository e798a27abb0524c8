/*
 * Holds the UI's color constants and the arithmetic to check them. Most constants are 0xAARRGGBB,
 * while WORST_CASE_BACKGROUNDS are plain RGB. composite blends a foreground over an RGB background
 * by the foreground's alpha. luminance applies the WCAG relative-luminance formula, and contrast
 * combines the two into a ratio. backingAlpha maps an opacity setting to an alpha byte with a
 * floor of 192.
 */
package no.garnera.ultimateskyblock.ui;

/**
 * The mod's colors, and the contrast checks for them.
 */
public final class UiPalette {
    private UiPalette() {
    }

    public static final int TEXT = 0xFFE0E0E0;
    public static final int TEXT_DIM = 0xFFC8C8C8;
    public static final int GOLD = 0xFFFFAA00;
    public static final int GREEN = 0xFF80FF20;
    public static final int RED = 0xFFFF8888;
    public static final int AQUA = 0xFF55FFFF;
    public static final int PURPLE = 0xFFFF80FF;

    /** Grade tints, by grade index. */
    public static final int[] GRADE = {0xFFFFFFFF, 0xFFFFFF55, 0xFF55FFFF, 0xFFFF55FF};

    public static final int KNOW_TEXT = 0xFFFFFFFF;
    public static final int KNOW_DIM = 0xFFA8A8A8;
    public static final int KNOW_FAINT = 0xFF6A6A6A;
    public static final int KNOW_GOLD = 0xFFFFD35A;
    public static final int KNOW_CYAN = 0xFF80D8E0;
    public static final int KNOW_WASH = 0x40FFFFFF;
    public static final int KNOW_TRACK = 0xFF1E1E1E;
    public static final int KNOW_SHADE = 0xD0101018;

    public static final int BACKING = 0xC0000000;

    public static final int PANEL = 0xFF2B2B33;
    public static final int PANEL_EDGE = 0xFF8B8B93;
    public static final int LEDGER_TEXT = 0xFFE8DDBE;
    public static final int LEDGER_DIM = 0xFFCDBE9B;
    public static final int LEDGER_GILT = 0xFFEBCB6A;
    public static final int LEDGER_OK = 0xFF9CFF3C;
    public static final int LEDGER_NO = 0xFFFF9A9A;
    public static final int LEDGER_AQUA = 0xFF55FFFF;
    public static final int LEDGER_INK = 0xFF2A1C15;
    public static final int LEDGER_INK_RED = 0xFF7E2E22;
    public static final int LEDGER_INK_BLUE = 0xFF2C356B;
    public static final int LEDGER_INK_GREEN = 0xFF1F4A2A;
    /**
     * These carry a zero top byte, so they are bare 0xRRGGBB values rather than the opaque ARGB of
     * the constants above.
     */
    public static final int LEDGER_WELL = 0x262A38;
    public static final int LEDGER_PLATE = 0x3A4152;
    public static final int LEDGER_PLATE_LIT = 0x545B6C;
    public static final int LEDGER_LEATHER = 0x5A1F24;
    public static final int LEDGER_WOOD = 0x5E3F28;
    public static final int LEDGER_PAPER = 0xCDBE9B;
    public static final int LEDGER_VEIL = 0x17142F;
    /**
     * LEDGER_VEIL_TOP and LEDGER_VEIL_BOTTOM reuse LEDGER_VEIL's RGB with alphas 0x78 and 0xBE.
     */
    public static final int LEDGER_VEIL_TOP = 0x7817142F;
    public static final int LEDGER_VEIL_BOTTOM = 0xBE17142F;
    public static final int LEDGER_RULE_BRASS = 0xFF8C6A2A;
    public static final int LEDGER_RULE_DARK = 0xFF2A1C15;
    public static final int LEDGER_RULING = 0x6E8E9AAC;

    /** Backgrounds a color is checked against: white, light gray, sky blue and black. */
    public static final int[] WORST_CASE_BACKGROUNDS = {0xFFFFFF, 0xF0F0F0, 0x87CEEB, 0x000000};

    /** The backing's alpha, from the vanilla opacity, but never below 192. */
    public static int backingAlpha(double vanillaOpacity) {
        // Clamps the opacity to [0, 1] before scaling. For example, 0.5 gives 127.5, which rounds
        // to 128 and is then raised to 192, while 0.9 gives 230, which stands.
        int vanilla = (int) Math.round(Math.max(0.0, Math.min(1.0, vanillaOpacity)) * 255.0);
        return Math.max(0xC0, vanilla);
    }

    // --- measuring ---
    /** A foreground color over a background, blended by the foreground's alpha. */
    public static int composite(int fgArgb, int bgRgb) {
        // The background's top byte is never read, and the returned value has no alpha byte.
        double a = ((fgArgb >>> 24) & 0xFF) / 255.0;
        int r = (int) Math.round(((fgArgb >> 16) & 0xFF) * a + ((bgRgb >> 16) & 0xFF) * (1.0 - a));
        int g = (int) Math.round(((fgArgb >> 8) & 0xFF) * a + ((bgRgb >> 8) & 0xFF) * (1.0 - a));
        int b = (int) Math.round((fgArgb & 0xFF) * a + (bgRgb & 0xFF) * (1.0 - a));
        return (r << 16) | (g << 8) | b;
    }

    /** WCAG relative luminance. */
    public static double luminance(int rgb) {
        return 0.2126 * channel((rgb >> 16) & 0xFF) + 0.7152 * channel((rgb >> 8) & 0xFF) + 0.0722 * channel(rgb & 0xFF);
    }

    private static double channel(int value) {
        double c = value / 255.0;
        // Linearizes one sRGB channel: small values scale linearly and the rest follow the 2.4
        // power curve.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** The contrast ratio of a foreground over a background. */
    public static double contrast(int fgArgb, int bgRgb) {
        // OR-ing in 0xFF000000 makes the alpha 1, so composite returns the foreground's own RGB
        // and its alpha plays no part in the ratio.
        double a = luminance(composite(fgArgb | 0xFF000000, bgRgb)) + 0.05;
        double b = luminance(bgRgb) + 0.05;
        // Dividing the larger value by the smaller makes the order of the two colors irrelevant,
        // and the ratio runs from 1 to 21. For white over black it is 1.05 / 0.05 = 21.
        return Math.max(a, b) / Math.min(a, b);
    }
}
