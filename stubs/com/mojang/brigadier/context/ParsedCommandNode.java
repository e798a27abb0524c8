// Stand-in for Brigadier's com.mojang.brigadier.context.ParsedCommandNode: a node the input matched, with its span.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(final CommandNode<S> node, final StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }
}
