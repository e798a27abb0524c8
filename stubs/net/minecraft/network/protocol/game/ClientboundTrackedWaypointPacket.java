// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket: locator-bar waypoints.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Vec3i;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.waypoints.Waypoint;

import java.util.UUID;

public record ClientboundTrackedWaypointPacket(Operation operation, UUID id, Waypoint.Icon icon, Vec3i position) implements Packet<ClientGamePacketListener> {
    public static ClientboundTrackedWaypointPacket addWaypointPosition(UUID id, Waypoint.Icon icon, Vec3i pos) {
        return new ClientboundTrackedWaypointPacket(Operation.TRACK, id, icon, pos);
    }

    public static ClientboundTrackedWaypointPacket updateWaypointPosition(UUID id, Waypoint.Icon icon, Vec3i pos) {
        return new ClientboundTrackedWaypointPacket(Operation.UPDATE, id, icon, pos);
    }

    /**
     * Leaves icon and position null, where the game's packet carries an empty tracked waypoint for
     * the id.
     */
    public static ClientboundTrackedWaypointPacket removeWaypoint(UUID id) {
        return new ClientboundTrackedWaypointPacket(Operation.UNTRACK, id, null, null);
    }

    public enum Operation { TRACK, UNTRACK, UPDATE }
}
