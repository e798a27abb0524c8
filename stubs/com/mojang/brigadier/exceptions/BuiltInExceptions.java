// Stand-in for Brigadier's built-in command errors (CommandSyntaxException.BUILT_IN_EXCEPTIONS): the parser's
// and dispatcher's own messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Brigadier's BuiltInExceptions implements BuiltInExceptionProvider and also supplies float errors
 * (readerExpectedFloat, readerInvalidFloat, floatTooLow, floatTooHigh). This stub has neither the
 * interface nor the float types, so code that asks for them will not compile against it.
 */
public class BuiltInExceptions {
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNCOMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType DISPATCHERUNKNOWNARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType DISPATCHEREXPECTEDARGUMENTSEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private static final SimpleCommandExceptionType READEREXPECTEDSTARTOFQUOTE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType READEREXPECTEDENDOFQUOTE =
            new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final SimpleCommandExceptionType READEREXPECTEDBOOL =
            new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    private static final SimpleCommandExceptionType READEREXPECTEDINT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final SimpleCommandExceptionType READEREXPECTEDLONG =
            new SimpleCommandExceptionType(new LiteralMessage("Expected long"));
    private static final SimpleCommandExceptionType READEREXPECTEDDOUBLE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected double"));
    private static final DynamicCommandExceptionType READERINVALIDESCAPE =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Invalid escape sequence '\\" + a + "' in quoted string"));
    private static final DynamicCommandExceptionType READERINVALIDBOOL =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Invalid bool, expected true or false but found '" + a + "'"));
    private static final DynamicCommandExceptionType READERINVALIDINT =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Invalid integer '" + a + "'"));
    private static final DynamicCommandExceptionType READERINVALIDLONG =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Invalid long '" + a + "'"));
    private static final DynamicCommandExceptionType READERINVALIDDOUBLE =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Invalid double '" + a + "'"));
    private static final DynamicCommandExceptionType READEREXPECTEDSYMBOL =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Expected '" + a + "'"));
    private static final DynamicCommandExceptionType LITERALINCORRECT =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Expected literal " + a));
    private static final DynamicCommandExceptionType DISPATCHERPARSEEXCEPTION =
            new DynamicCommandExceptionType(a -> new LiteralMessage("Could not parse command: " + a));
    private static final Dynamic2CommandExceptionType INTEGERTOOLOW =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Integer must not be less than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType INTEGERTOOHIGH =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Integer must not be more than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType LONGTOOLOW =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Long must not be less than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType LONGTOOHIGH =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Long must not be more than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType DOUBLETOOLOW =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Double must not be less than " + b + ", found " + a));
    private static final Dynamic2CommandExceptionType DOUBLETOOHIGH =
            new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage("Double must not be more than " + b + ", found " + a));

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return DISPATCHERUNKNOWNCOMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return DISPATCHERUNKNOWNARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return DISPATCHEREXPECTEDARGUMENTSEPARATOR;
    }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return READEREXPECTEDSTARTOFQUOTE;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return READEREXPECTEDENDOFQUOTE;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return READEREXPECTEDBOOL;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return READEREXPECTEDINT;
    }

    public SimpleCommandExceptionType readerExpectedLong() {
        return READEREXPECTEDLONG;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return READEREXPECTEDDOUBLE;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return READERINVALIDESCAPE;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return READERINVALIDBOOL;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return READERINVALIDINT;
    }

    public DynamicCommandExceptionType readerInvalidLong() {
        return READERINVALIDLONG;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return READERINVALIDDOUBLE;
    }

    public DynamicCommandExceptionType readerExpectedSymbol() {
        return READEREXPECTEDSYMBOL;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERALINCORRECT;
    }

    public Dynamic2CommandExceptionType integerTooLow() {
        return INTEGERTOOLOW;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return INTEGERTOOHIGH;
    }

    public Dynamic2CommandExceptionType longTooLow() {
        return LONGTOOLOW;
    }

    public Dynamic2CommandExceptionType longTooHigh() {
        return LONGTOOHIGH;
    }

    public Dynamic2CommandExceptionType doubleTooLow() {
        return DOUBLETOOLOW;
    }

    public Dynamic2CommandExceptionType doubleTooHigh() {
        return DOUBLETOOHIGH;
    }

    public DynamicCommandExceptionType dispatcherParseException() {
        return DISPATCHERPARSEEXCEPTION;
    }
}
