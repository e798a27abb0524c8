// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the named permissions.
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_MODERATOR = forLevel(PermissionLevel.MODERATORS);
    public static final Permission COMMANDS_GAMEMASTER = forLevel(PermissionLevel.GAMEMASTERS);
    public static final Permission COMMANDS_ADMIN = forLevel(PermissionLevel.ADMINS);
    public static final Permission COMMANDS_OWNER = forLevel(PermissionLevel.OWNERS);

    public static Permission forLevel(PermissionLevel level) {
        return new Permission.HasCommandLevel(level);
    }
}
