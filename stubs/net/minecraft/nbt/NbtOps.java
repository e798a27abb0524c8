// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag createList(Stream<Tag> elements) { return new ListTag(new java.util.ArrayList<>(elements.toList())); }

    @Override public Tag createMap(Map<String, Tag> fields) {
        CompoundTag c = new CompoundTag();
        fields.forEach(c::put);
        return c;
    }

    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }
    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }
    @Override public Tag createByteList(ByteBuffer values) {
        ByteBuffer b = values.duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return new ByteArrayTag(a);
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(List.copyOf(l).stream());
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(v -> (Tag) IntTag.valueOf(v)));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(v -> (Tag) LongTag.valueOf(v)));
        if (input instanceof ByteArrayTag a) {
            byte[] bytes = a.getAsArray();
            return DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> (Tag) ByteTag.valueOf(bytes[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return DataResult.success(out);
    }

    @Override public String toString() { return "NBT"; }
}
