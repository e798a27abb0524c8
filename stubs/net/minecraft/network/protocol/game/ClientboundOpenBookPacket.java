// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenBookPacket: opens the book in the hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ClientboundOpenBookPacket(InteractionHand hand) implements Packet<ClientGamePacketListener> {
}
