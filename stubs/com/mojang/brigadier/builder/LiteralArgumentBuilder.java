// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: builds a literal (fixed word) node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(final String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // Builds without the redirect, modifier and fork values that Brigadier's builder passes to
        // the node.
        final LiteralCommandNode<S> result = new LiteralCommandNode<>(literal, getCommand(), getRequirement());
        for (final CommandNode<S> argument : getArguments()) result.addChild(argument);
        return result;
    }
}
