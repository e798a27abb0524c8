// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: named values written into saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * Declares only part of the game's writing methods.
 */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void discard(String key);
}
