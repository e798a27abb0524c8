// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message sent over a connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
