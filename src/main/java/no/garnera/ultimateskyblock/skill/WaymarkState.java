/*
 * Keeps the server's waymark list as saved data, loaded lazily through LazyData and read and
 * written with CODEC. Marks sit in one mutable list in the order they were added. Every method
 * that changes the list calls setDirty so the change is saved, and marks() hands out an
 * unmodifiable copy so callers cannot change the list without that flag.
 */
package no.garnera.ultimateskyblock.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * The saved waymarks: positions with a name and a kind (chord, home or site).
 */
public class WaymarkState extends LazyData {
    /**
     * Marks are matched by position alone in has, remove and their callers; the name and kind only
     * label the mark and pick its travel rules.
     */
    public record Mark(GlobalPos pos, String name, String kind) {
        /** A missing kind reads as a chord mark. */
        static final Codec<Mark> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GlobalPos.CODEC.fieldOf("pos").forGetter(Mark::pos),
                Codec.STRING.fieldOf("name").forGetter(Mark::name),
                Codec.STRING.optionalFieldOf("kind", "chord").forGetter(Mark::kind))
                .apply(instance, Mark::new));

        /**
         * Marks made here are chord marks, the kind that counts against the configured chord
         * limit.
         */
        public Mark(GlobalPos pos, String name) {
            this(pos, name, "chord");
        }

        /** A home waymark. */
        public boolean home() {
            return "home".equals(kind);
        }

        /** A site waymark. */
        public boolean site() {
            return "site".equals(kind);
        }
    }

    /**
     * Saving encodes a copy of the list; a save with no "marks" field loads as an empty state.
     */
    public static final Codec<WaymarkState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Mark.CODEC.listOf().optionalFieldOf("marks", List.of())
                    .forGetter(state -> List.copyOf(state.marks)))
            .apply(instance, WaymarkState::new));

    public static final SavedDataType<WaymarkState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "waymarks"),
            WaymarkState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final List<Mark> marks;

    public WaymarkState() {
        this(List.of());
    }

    /**
     * Copying into an ArrayList lets marks decoded from an immutable list still be added and
     * removed.
     */
    private WaymarkState(List<Mark> marks) {
        this.marks = new ArrayList<>(marks);
    }

    public static WaymarkState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public List<Mark> marks() {
        return List.copyOf(marks);
    }

    public boolean has(GlobalPos pos) {
        return marks.stream().anyMatch(mark -> mark.pos().equals(pos));
    }

    /**
     * No duplicate check is made here, so a caller adds only after has returned false for that
     * position.
     */
    public void add(Mark mark) {
        marks.add(mark);
        setDirty();
    }

    public void remove(GlobalPos pos) {
        // removeIf drops every mark at the position, and setDirty runs only when one matched, so
        // removing an unknown spot leaves nothing to save.
        if (marks.removeIf(mark -> mark.pos().equals(pos))) {
            setDirty();
        }
    }

    /** Removes every mark. */
    public void reset() {
        marks.clear();
        setDirty();
    }
}
