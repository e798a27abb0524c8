package no.garnera.ultimateskyblock.ui.page;

/**
 * The page's motion, as pure functions of elapsed time. With reduced motion everything is at rest.
 */
public final class LedgerMotion {
    private LedgerMotion() {
    }

    /** How long the page takes to open. */
    public static final long OPEN_MS = 120;
    /** How far below its place the page starts, in pixels. */
    public static final int RISE = 4;
    /** How long a shake lasts. */
    public static final long SHAKE_MS = 120;
    /** The shake's amplitude, in pixels. */
    public static final int SHAKE = 2;
    /** How long the strip takes to settle. */
    public static final long STRIP_MS = 80;

    /** The page's open progress at {@code sinceOpenMs} after the open: 0 on the click, 1 settled. */
    public static float open(long sinceOpenMs, boolean reduceMotion) {
        if (reduceMotion || sinceOpenMs >= OPEN_MS) {
            return 1f;
        }
        float t = Math.max(0f, sinceOpenMs / (float) OPEN_MS);
        float inverse = 1f - t;
        // With t at half of OPEN_MS, 1 - 0.5³ = 0.875, so most of the motion is over early.
        return 1f - inverse * inverse * inverse; // cubic ease-out
    }

    /** How far the page sits below its place, in pixels. */
    public static int rise(long sinceOpenMs, boolean reduceMotion) {
        // RISE is 4, so at full progress this is 0, and at t = 0 it is 4.
        return Math.round(RISE * (1f - open(sinceOpenMs, reduceMotion)));
    }

    /** The strip's offset in pixels at {@code sinceAskMs}, easing out to 0. */
    public static int strip(long sinceAskMs, boolean reduceMotion) {
        if (reduceMotion || sinceAskMs >= STRIP_MS) {
            return 0;
        }
        float t = Math.max(0f, sinceAskMs / (float) STRIP_MS);
        float inverse = 1f - t;
        // The strip starts RISE pixels out and eases to 0; with t at 0.5 that is round(4 × 0.125)
        // = 1.
        return Math.round(RISE * inverse * inverse * inverse);
    }

    /** The sideways shake in pixels at {@code sincePressMs}: two full sine waves, 0 outside its time. */
    public static int shake(long sincePressMs, boolean reduceMotion) {
        if (reduceMotion || sincePressMs < 0 || sincePressMs >= SHAKE_MS) {
            return 0;
        }
        double phase = sincePressMs / (double) SHAKE_MS;
        // sin(phase·4π) makes two full waves over SHAKE_MS and comes back to 0 at the end, so
        // stopping shows no jump.
        return (int) Math.round(SHAKE * Math.sin(phase * Math.PI * 4));
    }
}
