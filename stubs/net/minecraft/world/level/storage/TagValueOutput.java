// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: a ValueOutput that fills a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    /**
     * Ignores the registries, which the game encodes with; plain NbtOps is used for every value
     * here.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    /**
     * A value that fails to encode is left out without a report, while the game reports it.
     */
    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(reporter, child);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }

    @Override
    public void discard(String key) {
        tag.remove(key);
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
