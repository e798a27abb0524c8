// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Optional<String> asString() { return Optional.of(value); }
    @Override public String toString() { return quote(value); }

    /**
     * Always double-quotes, whereas Minecraft picks single quotes if a double quote appears first.
     */
    public static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
