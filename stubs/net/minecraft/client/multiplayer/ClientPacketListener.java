// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection;
// keeps the tab list and every command sent, and runs the commands on the in-process server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final List<String> sentCommands = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public @Nullable PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Stand-in set-up: adds or replaces a tab-list entry. */
    public void addPlayerInfo(PlayerInfo info) {
        players.put(info.getProfile().id(), info);
    }

    public void removePlayerInfo(UUID id) {
        players.remove(id);
    }

    /**
     * Sends a command (without its slash): it is kept, and, when the client is in game in this process
     * (the Fabric stand-in's ClientPlayNetworking.connectedAs), run on the server as that player.
     */
    public void sendCommand(String command) {
        sentCommands.add(command);
        ServerPlayer player = ClientPlayNetworking.connectedAs;
        if (player != null) {
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        }
    }

    public void sendUnattendedCommand(String command, @Nullable Screen screenAfter) {
        sendCommand(command);
    }

    /** Every command sent, oldest first. */
    public List<String> sentCommands() {
        return sentCommands;
    }
}
