// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher and the builder helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;

import java.util.function.Predicate;

public class Commands {
    public static final Permission LEVEL_ALL = Permissions.forLevel(PermissionLevel.ALL);
    public static final Permission LEVEL_MODERATORS = Permissions.forLevel(PermissionLevel.MODERATORS);
    public static final Permission LEVEL_GAMEMASTERS = Permissions.COMMANDS_GAMEMASTER;
    public static final Permission LEVEL_ADMINS = Permissions.forLevel(PermissionLevel.ADMINS);
    public static final Permission LEVEL_OWNERS = Permissions.forLevel(PermissionLevel.OWNERS);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers no commands, while the game's constructor takes a selection and build context and
     * registers its built-in commands.
     */
    public Commands() {}

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(Permission permission) {
        return source -> source.permissions().hasPermission(permission);
    }

    /** Runs a command line (a leading '/' is dropped); failures go to the source as a failure message. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(command.startsWith("/") ? command.substring(1) : command, source);
    }

    public int performCommand(String command, CommandSourceStack source) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Sends only the exception message, while the game also shows the input up to where
            // parsing failed.
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", command, e);
            source.sendFailure(net.minecraft.network.chat.Component.translatable("command.failed"));
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean integrated, boolean dedicated) {
            this.includeIntegrated = integrated;
            this.includeDedicated = dedicated;
        }
    }
}
