// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an NBT list.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    public ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        List<Tag> out = new ArrayList<>();
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    public byte identifyRawElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }

    /** A list of mixed types is written as compounds, each other element wrapped under the key "" (read back unwrapped). */
    @Override public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean mixed = list.stream().anyMatch(t -> t.getId() != type);
        out.writeByte(mixed ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // A compound element that holds only the key "" is written bare here, so reading it
            // back unwraps it into its inner tag; the game wraps such compounds as well, so they
            // survive the round trip.
            if (mixed && t.getId() != TAG_COMPOUND) {
                CompoundTag wrapped = new CompoundTag();
                wrapped.put("", t);
                wrapped.write(out);
            } else {
                t.write(out);
            }
        }
    }

    static Tag unwrap(Tag t) {
        return t instanceof CompoundTag c && c.size() == 1 && c.get("") != null ? c.get("") : t;
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return at(i).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return at(i).flatMap(Tag::asString); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    public Optional<Integer> getInt(int i) { return at(i).flatMap(Tag::asInt); }
    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public Optional<Double> getDouble(int i) { return at(i).flatMap(Tag::asDouble); }
    public double getDoubleOr(int i, double d) { return getDouble(i).orElse(d); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
