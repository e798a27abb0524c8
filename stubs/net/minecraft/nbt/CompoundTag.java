// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: an NBT map from names to tags.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private static final Codec<CompoundTag> SNBT = Codec.STRING.comapFlatMap(s -> {
        try {
            return com.mojang.serialization.DataResult.success(TagParser.parseCompoundFully(s));
        } catch (Exception e) {
            return com.mojang.serialization.DataResult.error(() -> "Bad SNBT: " + e.getMessage());
        }
    }, CompoundTag::toString);
    /**
     * Written as SNBT text (the game goes through NbtOps; the round trip is the same); read from that or from a map
     * (as data files and structure files hold it).
     */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, CompoundTag input) {
            return SNBT.encodeStart(ops, input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<CompoundTag> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (ops.getMap(input).isError()) return SNBT.parse(ops, input);
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag ? com.mojang.serialization.DataResult.success(tag)
                    : com.mojang.serialization.DataResult.error(() -> "Not a compound: " + input);
        }
    };

    private final Map<String, Tag> tags;

    /**
     * Keeps keys in insertion order, which toString, write and merge follow; the game's compound
     * is backed by a hash map, so its order is not insertion order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void remove(String key) { tags.remove(key); }

    public void putByte(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { tags.put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
    public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putByteArray(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }
    public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    public void putLongArray(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }

    private Optional<Tag> tag(String k) { return Optional.ofNullable(tags.get(k)); }

    public Optional<Byte> getByte(String k) { return tag(k).flatMap(Tag::asByte); }
    public Optional<Short> getShort(String k) { return tag(k).flatMap(Tag::asShort); }
    public Optional<Integer> getInt(String k) { return tag(k).flatMap(Tag::asInt); }
    public Optional<Long> getLong(String k) { return tag(k).flatMap(Tag::asLong); }
    public Optional<Float> getFloat(String k) { return tag(k).flatMap(Tag::asFloat); }
    public Optional<Double> getDouble(String k) { return tag(k).flatMap(Tag::asDouble); }
    public Optional<Boolean> getBoolean(String k) { return tag(k).flatMap(Tag::asBoolean); }
    public Optional<String> getString(String k) { return tag(k).flatMap(Tag::asString); }
    public Optional<CompoundTag> getCompound(String k) { return tag(k).flatMap(Tag::asCompound); }
    public Optional<ListTag> getList(String k) { return tag(k).flatMap(Tag::asList); }
    public Optional<int[]> getIntArray(String k) { return tag(k).filter(t -> t instanceof IntArrayTag).map(t -> ((IntArrayTag) t).getAsArray()); }
    public Optional<long[]> getLongArray(String k) { return tag(k).filter(t -> t instanceof LongArrayTag).map(t -> ((LongArrayTag) t).getAsArray()); }
    public Optional<byte[]> getByteArray(String k) { return tag(k).filter(t -> t instanceof ByteArrayTag).map(t -> ((ByteArrayTag) t).getAsArray()); }

    public byte getByteOr(String k, byte d) { return getByte(k).orElse(d); }
    public short getShortOr(String k, short d) { return getShort(k).orElse(d); }
    public int getIntOr(String k, int d) { return getInt(k).orElse(d); }
    public long getLongOr(String k, long d) { return getLong(k).orElse(d); }
    public float getFloatOr(String k, float d) { return getFloat(k).orElse(d); }
    public double getDoubleOr(String k, double d) { return getDouble(k).orElse(d); }
    public boolean getBooleanOr(String k, boolean d) { return getBoolean(k).orElse(d); }
    public String getStringOr(String k, String d) { return getString(k).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String k) { return getCompound(k).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String k) { return getList(k).orElseGet(ListTag::new); }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag oc && tags.get(k) instanceof CompoundTag mine) mine.merge(oc);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
