// Stand-in for Brigadier's com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType: an error whose message
// is made from two values.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class Dynamic2CommandExceptionType implements CommandExceptionType {
    @FunctionalInterface
    public interface Function {
        Message apply(Object a, Object b);
    }

    private final Function function;

    public Dynamic2CommandExceptionType(final Function function) {
        this.function = function;
    }

    public CommandSyntaxException create(final Object a, final Object b) {
        return new CommandSyntaxException(this, function.apply(a, b));
    }

    public CommandSyntaxException createWithContext(final ImmutableStringReader reader, final Object a, final Object b) {
        return new CommandSyntaxException(this, function.apply(a, b), reader.getString(), reader.getCursor());
    }
}
