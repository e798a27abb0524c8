// Stand-in for Minecraft's net.minecraft.core.IdMap: values numbered 0, 1, 2...
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    int size();
}
