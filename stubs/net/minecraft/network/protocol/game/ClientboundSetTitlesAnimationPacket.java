// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: title fade timings.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
