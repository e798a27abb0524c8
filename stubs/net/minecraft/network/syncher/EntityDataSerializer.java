// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: how a kind of synced entity value is copied.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
}
