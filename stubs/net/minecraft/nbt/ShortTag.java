// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always allocates; Minecraft's valueOf returns cached instances for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
