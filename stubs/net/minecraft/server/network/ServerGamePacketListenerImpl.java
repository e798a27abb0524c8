// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: an in-game player's connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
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

    /** Sends the packet; a title or subtitle, or a tab-list name, is also recorded as shown to the player. */
    @Override
    public void send(Packet<?> packet) {
        super.send(packet);
        if (packet instanceof ClientboundSetTitleTextPacket title) player.record("title", title.text());
        else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) player.record("subtitle", subtitle.text());
        else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket info
                && info.actions().contains(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) {
            // The tab list's entry for each player carries its display name (none: its own name).
            for (ServerPlayer p : info.players()) {
                net.minecraft.network.chat.Component name = p.getTabListDisplayName();
                player.record("tablist", name != null ? name : p.getName());
            }
        }
    }

    /** Where the player was last accepted to be; movement checks start from here. */
    public void resetPosition() {}
}
