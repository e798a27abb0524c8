// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionLevel: the operator levels 0 to 4.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL(0), MODERATORS(1), GAMEMASTERS(2), ADMINS(3), OWNERS(4);

    private final int id;

    PermissionLevel(int id) { this.id = id; }

    public int id() { return id; }

    public boolean isEqualOrHigherThan(PermissionLevel other) { return id >= other.id; }

    public static PermissionLevel byId(int id) {
        for (PermissionLevel l : values()) if (l.id == id) return l;
        return id > 4 ? OWNERS : ALL;
    }
}
