// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket: tells a client that a boss
// bar shows, as it now is (added or changed), or that it goes (no name).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

import org.jspecify.annotations.Nullable;

public record ClientboundBossEventPacket(UUID id, @Nullable Component name, float progress, BossEvent.@Nullable BossBarColor color,
        BossEvent.@Nullable BossBarOverlay overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog)
        implements Packet<ClientGamePacketListener> {
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), event.getName(), event.getProgress(), event.getColor(), event.getOverlay(),
                event.shouldDarkenScreen(), event.shouldPlayBossMusic(), event.shouldCreateWorldFog());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, null, 0.0F, null, null, false, false, false);
    }
}
