package no.garnera.ultimateskyblock.ui;

/**
 * The keyboard-nav model for a grid of focusable cells — pure, so the traversal rules are unit
 * checked.
 *
 * <p>Left/Right stay in the current row; leaving a row vertically keeps the column where it
 * can. Next/Previous (Tab) flatten rows left-to-right and wrap both ways.
 */
public final class FocusGrid {

    public record Pos(int row, int col) {}

    private final int[] lengths; // cells per row
    private int row;
    private int col;

    public FocusGrid(int[] rowLengths) {
        lengths = rowLengths.clone();
        // An empty grid uses -1 for both coordinates, and every move below checks row < 0 and does
        // nothing.
        row = lengths.length == 0 ? -1 : 0;
        col = lengths.length == 0 ? -1 : 0;
    }

    public Pos pos() { return new Pos(row, col); }

    /** Jump to a cell, clamped to the grid. */
    public void moveTo(int toRow, int toCol) {
        if (lengths.length == 0) return;
        row = Math.max(0, Math.min(lengths.length - 1, toRow));
        // In an empty row col becomes 0, even though that row has no cell.
        col = Math.max(0, Math.min(Math.max(0, lengths[row] - 1), toCol));
    }

    public void left() { if (row >= 0 && col > 0) col--; }
    public void right() { if (row >= 0 && col < lengths[row] - 1) col++; }

    public void up() { vertical(-1); }
    public void down() { vertical(1); }

    private void vertical(int step) {
        // Stay put when nothing sits above/below — UP/DOWN never wrap.
        int next = row + step;
        if (row < 0 || next < 0 || next >= lengths.length) return;
        row = next;
        // When moving into an empty row, col becomes 0, as in moveTo.
        col = Math.max(0, Math.min(col, lengths[row] - 1)); // never past the row end
    }

    /** Tab: step through every focusable in row-major order, wrapping at both ends. */
    public void next() {
        if (row < 0) return;
        if (col < lengths[row] - 1) col++;
        else { row = (row + 1) % lengths.length; col = 0; }
    }

    public void previous() {
        if (row < 0) return;
        if (col > 0) col--;
        else { row = (row + lengths.length - 1) % lengths.length; col = lengths[row] - 1; }
    }
}
