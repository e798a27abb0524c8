// Stand-in for Brigadier's com.mojang.brigadier.context.StringRange: a [start, end) span of the input.
package com.mojang.brigadier.context;

/**
 * Brigadier's StringRange is a class. This record also has start() and end() accessors, and its
 * toString uses the record form.
 */
public record StringRange(int start, int end) {
    public static StringRange at(final int pos) {
        return new StringRange(pos, pos);
    }

    public static StringRange between(final int start, final int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(final StringRange a, final StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String get(final String string) {
        return string.substring(start, end);
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int getLength() {
        return end - start;
    }
}
