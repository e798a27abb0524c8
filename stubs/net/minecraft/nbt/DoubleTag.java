// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "d"; }
}
