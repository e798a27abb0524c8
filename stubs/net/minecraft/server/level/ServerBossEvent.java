// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: a boss bar and the players who see it; each
// player's connection is sent the bar when it is shown to them or changes, and its removal when it goes.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) send(player, ClientboundBossEventPacket.createAddPacket(this));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) send(player, ClientboundBossEventPacket.createRemovePacket(getId()));
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) {
            send(player, visible ? ClientboundBossEventPacket.createAddPacket(this) : ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    @Override public void setName(Component name) { update(() -> super.setName(name)); }
    @Override public void setProgress(float progress) { update(() -> super.setProgress(progress)); }
    @Override public void setColor(BossBarColor color) { update(() -> super.setColor(color)); }
    @Override public void setOverlay(BossBarOverlay overlay) { update(() -> super.setOverlay(overlay)); }

    @Override
    public BossEvent setDarkenScreen(boolean darken) {
        update(() -> super.setDarkenScreen(darken));
        return this;
    }

    @Override
    public BossEvent setPlayBossMusic(boolean play) {
        update(() -> super.setPlayBossMusic(play));
        return this;
    }

    @Override
    public BossEvent setCreateWorldFog(boolean fog) {
        update(() -> super.setCreateWorldFog(fog));
        return this;
    }

    /** Makes the change; if the bar is now otherwise than it was, each player who sees it is sent it as it now is. */
    private void update(Runnable change) {
        // Any change here goes out as a whole add packet with the bar as it now is, where the game
        // sends a packet that updates only the property that changed, such as the name, progress,
        // style or flags.
        ClientboundBossEventPacket before = ClientboundBossEventPacket.createAddPacket(this);
        change.run();
        ClientboundBossEventPacket now = ClientboundBossEventPacket.createAddPacket(this);
        if (visible && !now.equals(before)) for (ServerPlayer player : players) send(player, now);
    }

    private static void send(ServerPlayer player, ClientboundBossEventPacket packet) {
        if (player.connection != null) player.connection.send(packet);
    }
}
