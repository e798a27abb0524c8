// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: something a source may be allowed to do.
package net.minecraft.server.permissions;

public interface Permission {
    /** A permission granted from an operator level up. */
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
