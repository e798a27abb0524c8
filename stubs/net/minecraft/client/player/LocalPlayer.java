// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** The game mode the connection lists for this player, if it lists one. */
    private net.minecraft.world.level.GameType listedGameMode() {
        var info = connection == null ? null : connection.getPlayerInfo(getUUID());
        return info == null ? null : info.getGameMode();
    }

    @Override
    public boolean isCreative() {
        return listedGameMode() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return listedGameMode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    /** Closes the open menu: the server is told (it gives back what the menu holds), then the screen closes. */
    @Override
    public void closeContainer() {
        if (connection != null) connection.sendContainerClose(containerMenu.containerId);
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }

    /** Asks to respawn; the stand-in server answers at once by restoring full health. */
    public void respawn() {
        setHealth(getMaxHealth());
    }
}
