// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record LongTag(long value) implements NumericTag {
    /**
     * Makes a new tag on each call; the game caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
