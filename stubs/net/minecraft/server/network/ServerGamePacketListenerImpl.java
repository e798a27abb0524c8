// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: an in-game player's connection.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Where the player was last accepted to be; movement checks start from here. */
    public void resetPosition() {}
}
