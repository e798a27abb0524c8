// Stand-in for Brigadier's com.mojang.brigadier.context.ParsedArgument: an argument's parsed value and its span.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(final int start, final int end, final T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
