// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: what a running command sees: its source,
// the parsed arguments by name and the input.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(
            int.class, Integer.class, long.class, Long.class, double.class, Double.class, float.class, Float.class,
            boolean.class, Boolean.class, short.class, Short.class, byte.class, Byte.class, char.class, Character.class);

    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(final S source, final String input, final Map<String, ParsedArgument<S, ?>> arguments,
            final Command<S> command, final CommandNode<S> rootNode, final List<ParsedCommandNode<S>> nodes,
            final StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
        this.nodes = nodes;
        this.range = range;
    }

    /**
     * The copy has no child context, redirect modifier or fork flag. Brigadier's context also
     * carries these and passes them on.
     */
    public CommandContext<S> copyFor(final S newSource) {
        return source == newSource ? this
                : new CommandContext<>(newSource, input, arguments, command, rootNode, nodes, range);
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of argument {@code name}; IllegalArgumentException if the command has none of that name or type. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(final String name, final Class<V> clazz) {
        final ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        final Object result = argument.getResult();
        final Class<?> boxed = BOXES.getOrDefault(clazz, clazz);
        if (boxed.isAssignableFrom(result.getClass())) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName()
                + ", not " + clazz);
    }

    public Command<S> getCommand() {
        return command;
    }

    public String getInput() {
        return input;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }
}
