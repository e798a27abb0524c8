// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }
    /**
     * Makes a new tag on each call; the game returns cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
