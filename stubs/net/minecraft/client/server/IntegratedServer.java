// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the singleplayer server inside the client,
// which can be opened to LAN.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private boolean published;
    private int publishedPort = -1;
    private boolean publishedAllowCommands;
    private GameType defaultGameType = GameType.SURVIVAL;

    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
    }

    /** Opens the world to others on {@code port}; false when already open. */
    public boolean publishServer(MinecraftServer.MultiplayerScope scope, boolean allowCommands, int port) {
        if (published) return false;
        // Only records the settings; Minecraft opens a listener on the port. The scope is ignored.
        published = true;
        publishedPort = port;
        publishedAllowCommands = allowCommands;
        return true;
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    public int getPort() {
        return publishedPort;
    }

    /** Whether the server has stopped. */
    public boolean isShutdown() {
        return !isRunning();
    }

    public GameType getDefaultGameType() {
        return defaultGameType;
    }

    public void setDefaultGameType(GameType gameType) {
        this.defaultGameType = gameType;
    }
}
