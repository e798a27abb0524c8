// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: the permissions a player or source holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);

    /** The permissions of an operator level: every level permission up to it. */
    static PermissionSet ofLevel(int level) {
        PermissionLevel held = PermissionLevel.byId(level);
        return permission -> permission instanceof Permission.HasCommandLevel need && held.isEqualOrHigherThan(need.level());
    }
}
