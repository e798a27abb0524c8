package no.garnera.ultimateskyblock.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the screen buttons live, as pure geometry: candidate rectangles for a row under or above a
 * panel or a column beside it, tested against the blocked areas on screen and the screen edges. When
 * no candidate fits, an empty list comes back so nothing lands on top of the real UI.
 *
 * <p>The margin is 2 px &mdash; a button never sits flush against a panel edge.
 */
public final class ButtonLayout {
    /** Gap kept from panels, px. */
    public static final int MARGIN = 2;

    /** A rectangle on the screen, px. */
    public record Rect(int x, int y, int w, int h) {
        public boolean intersects(Rect other) {
            // Edges are exclusive, so two rectangles that only touch along a side do not
            // intersect.
            return x < other.x + other.w && other.x < x + w
                    && y < other.y + other.h && other.y < y + h;
        }

        public boolean inside(int screenW, int screenH) {
            return x >= 0 && y >= 0 && x + w <= screenW && y + h <= screenH;
        }
    }

    private ButtonLayout() {
    }

    /** The strip above the bottom of the screen the HUD buttons must avoid: 240 wide, centered, 59 tall. */
    public static Rect hud(int screenW, int screenH) {
        // Centered by integer halving: on a 427 px wide screen the strip starts at 213 - 120 = 93.
        return new Rect(screenW / 2 - 120, screenH - 59, 240, 59);
    }

    /**
     * A row right-aligned with the panel, the buttons spaced by the gap. Tries below the panel, then
     * above. Returns an empty list if the row fits nowhere, and the caller places nothing.
     *
     * <p>{@code w} must be the same width the actual layout places with, or the collision test
     * would reserve room for buttons that end up a different size.
     */
    public static List<Rect> row(Rect panel, int screenW, int screenH, int n, int w, int h, int gap,
                                 List<Rect> blocked) {
        // Three 20 px buttons with a 4 px gap span 3*20 + 2*4 = 68 px; n of zero gives a negative
        // span and an empty candidate that always fits.
        int span = n * w + (n - 1) * gap;
        int x = panel.x() + panel.w() - span;
        // Below first, then above; the above position subtracts h so the row's bottom sits MARGIN
        // px over the panel's top.
        for (int y : new int[]{panel.y() + panel.h() + MARGIN, panel.y() - MARGIN - h}) {
            List<Rect> candidate = new ArrayList<>();
            for (int i = 0; i < n; i++) candidate.add(new Rect(x + i * (w + gap), y, w, h));
            if (fits(candidate, screenW, screenH, blocked)) return candidate;
        }
        return List.of();
    }

    /**
     * A column beside the panel, just below its top, stepping down. Tries right then left.
     */
    public static List<Rect> column(Rect panel, int screenW, int screenH, int n, int w, int h, int gap,
                                    List<Rect> blocked) {
        return column(panel, screenW, screenH, n, w, h, gap, blocked, false);
    }

    /**
     * {@link #column}, optionally preferring the left side. Tries the preferred side, then the other
     * one, then nowhere.
     */
    public static List<Rect> column(Rect panel, int screenW, int screenH, int n, int w, int h, int gap,
                                    List<Rect> blocked, boolean leftFirst) {
        // The column keeps twice the margin, 4 px, from the panel's top and side.
        int y = panel.y() + MARGIN * 2;
        int right = panel.x() + panel.w() + MARGIN * 2;
        // Subtracting w puts the column's right edge 4 px left of the panel.
        int left = panel.x() - MARGIN * 2 - w;
        for (int x : leftFirst ? new int[]{left, right} : new int[]{right, left}) {
            List<Rect> candidate = new ArrayList<>();
            for (int i = 0; i < n; i++) candidate.add(new Rect(x, y + i * (h + gap), w, h));
            if (fits(candidate, screenW, screenH, blocked)) return candidate;
        }
        return List.of();
    }

    /**
     * Every rectangle must be fully on screen and clear of every blocked area; an empty blocked
     * list only checks the screen edges.
     */
    private static boolean fits(List<Rect> rects, int screenW, int screenH, List<Rect> blocked) {
        for (Rect r : rects) {
            if (!r.inside(screenW, screenH)) return false;
            for (Rect b : blocked) if (r.intersects(b)) return false;
        }
        return true;
    }
}
