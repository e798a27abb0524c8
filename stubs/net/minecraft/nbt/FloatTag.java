// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
