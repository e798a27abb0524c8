package no.garnera.ultimateskyblock.eater;

import com.mojang.serialization.Codec;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Persistent state for the Eater, one record per world. A record saved by a newer version of
 * the mod is read but never changed.
 */
public class EaterState extends LazyData {
    /**
     * The state is saved as its EaterData alone; the warned flag is not part of the record.
     */
    public static final Codec<EaterState> CODEC = EaterData.CODEC.xmap(EaterState::new, EaterState::data);
    public static final SavedDataType<EaterState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "eater"),
            EaterState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private EaterData data;

    public EaterState() {
        this(EaterData.empty());
    }

    private EaterState(EaterData data) {
        this.data = data;
    }

    public static EaterState get(MinecraftServer server) {
        // Unlike peek, this is the handle to change the record through update.
        return lazy(server, TYPE);
    }

    /**
     * Reads the record. Changes go through {@link #get} and {@link #update}.
     */
    public static EaterState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    public EaterData data() {
        return data;
    }

    /**
     * Applies a change and marks the record dirty, unless the record was saved by a newer
     * version of the mod; then nothing changes and a warning is logged once per record.
     */
    public void update(Consumer<EaterData.Builder> change) {
        // Checked on every call, so a change built from a newer record is dropped, not merged.
        if (data.newer()) {
            if (!warned) {
                // Set before logging so the warning appears at most once for this record object.
                warned = true;
                UltimateSkyblock.LOGGER.warn(
                        "{} was saved by a later version of the mod; it is read but not changed (TECH-SAVE-009)",
                        "eater");
            }
            return;
        }
        EaterData.Builder builder = data.toBuilder();
        change.accept(builder);
        this.data = builder.build();
        // Without marking dirty the new data would not be written on the next save.
        setDirty();
    }

    /** Whether the newer-save warning has already been logged for this record. */
    private boolean warned;
}
