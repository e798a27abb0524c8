// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
