// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket: a custom click from a client.
package net.minecraft.network.protocol.common;

import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

import java.util.Optional;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) implements Packet<Object> {
}
