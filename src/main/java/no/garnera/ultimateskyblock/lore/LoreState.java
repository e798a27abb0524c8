/*
 * Persistent world data that holds the shared lore as one LoreData snapshot, saved through
 * LoreData's own codec under the ultimateskyblock:lore id. Every change goes through update, which
 * rebuilds the snapshot with a builder and marks the data dirty. A save from a newer version is
 * only read, never changed. reset clears both this data and the Links state.
 */
package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.LazyData;

/** The team's shared understanding. */
public class LoreState extends LazyData {
    public static final Codec<LoreState> CODEC = LoreData.CODEC.xmap(LoreState::new, LoreState::data);
    public static final SavedDataType<LoreState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "lore"),
            LoreState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private LoreData data;
    /**
     * Set on the first blocked update, so the newer-save warning is logged once per instance.
     */
    private boolean warned;

    public LoreState() {
        this(LoreData.empty());
    }

    private LoreState(LoreData data) {
        this.data = data;
    }

    public static LoreState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** Reads without creating, for trackers that must observe without dirtying the save. */
    public static LoreState peek(MinecraftServer server) {
        LoreState saved = server.getDataStorage().get(TYPE);
        // The fallback is a fresh, empty instance that is not put into storage.
        return saved != null ? saved : new LoreState();
    }

    public LoreData data() {
        return data;
    }

    public void update(Consumer<LoreData.Builder> change) {
        if (data.newer()) {
            if (!warned) {
                warned = true;
                UltimateSkyblock.LOGGER.warn("{} was saved by a later version of the mod; it is read but not changed (TECH-SAVE-009)", "lore");
            }
            return;
        }
        LoreData.Builder builder = data.toBuilder();
        change.accept(builder);
        // The reference is replaced rather than changed in place, then setDirty marks it for
        // saving.
        this.data = builder.build();
        setDirty();
    }

    /** Fresh beginning: the stored understanding and the links derived from it forget together. */
    public void reset() {
        Links.forget();
        this.data = LoreData.empty();
        setDirty();
    }

    public Set<String> found() {
        return data.found();
    }

    public int drawn(String deck) {
        // A deck that was never drawn reads as 0.
        return data.drawn().getOrDefault(deck, 0);
    }


    public Set<String> relit() {
        return data.relit();
    }

}
