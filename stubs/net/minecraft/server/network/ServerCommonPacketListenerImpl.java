// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl: a player's connection; packets
// sent through it are kept in order.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    protected ServerCommonPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Only records the packet in this stub; the game's listener sends it over the network.
     */
    public void send(Packet<?> packet) {
        synchronized (sent) {
            sent.add(packet);
        }
    }

    /** The packets sent so far, in order. */
    public List<Packet<?>> sentPackets() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    private net.minecraft.network.chat.Component disconnectReason;

    public void disconnect(net.minecraft.network.chat.Component reason) {
        this.disconnectReason = reason;
    }

    /** Why the connection was closed, or null while it is open. */
    public net.minecraft.network.chat.Component disconnectReason() { return disconnectReason; }

    public void handleCustomClickAction(net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket packet) {}
}
