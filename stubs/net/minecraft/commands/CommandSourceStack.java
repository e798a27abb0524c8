// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with which permissions.
// Feedback goes to the entity's sendSystemMessage when there is an entity, else to the CommandSource.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissions, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The source a player's own commands run with. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        // The source is CommandSource.NULL rather than the player, as it is in the game; feedback
        // still reaches the player because deliver sends to the entity whenever there is one.
        return new CommandSourceStack(CommandSource.NULL, player.position(), player.level(), player.permissions(),
                player.getName().getString(), player.getDisplayName(), player.getServer(), player);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, true);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, position, level, permissions, entity.getName().getString(), entity.getDisplayName(), server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, position, level, permissions, textName, displayName, server, entity, silent);
    }

    public PermissionSet permissions() { return permissions; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public boolean isSilent() { return silent; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity != null) return entity;
        throw ERROR_NOT_ENTITY.create();
    }

    private void deliver(Component message) {
        if (entity != null) entity.sendSystemMessage(message);
        else source.sendSystemMessage(message);
    }

    /**
     * informAdmins is ignored, so nothing is broadcast to operators as the game does; and a stack
     * with an entity gets the message even when its source refuses success output.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (silent) return;
        if (entity != null || source.acceptsSuccess()) deliver(message.get());
    }

    public void sendFailure(Component message) {
        if (silent) return;
        // As with success, a stack with an entity gets the red message whatever its source
        // accepts, while the game asks only the source.
        if (entity != null || source.acceptsFailure()) deliver(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) deliver(message);
    }

    @Override
    public java.util.Collection<String> getOnlinePlayerNames() {
        if (server == null) return java.util.List.of();
        return server.getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList();
    }
}
