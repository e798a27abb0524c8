// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket: player-list updates.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Keeps the players themselves, where the game keeps one entry per player.
 */
public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<ServerPlayer> players) implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this(actions, List.copyOf(players));
    }

    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_LIST_ORDER, UPDATE_HAT
    }
}
