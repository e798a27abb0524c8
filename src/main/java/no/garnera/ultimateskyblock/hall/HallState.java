package no.garnera.ultimateskyblock.hall;

import com.mojang.serialization.Codec;

import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/** The saved half of the hall: a thin wrapper over the
 *  {@link HallStateData} codec. Mutate through {@link #update} so the
 *  dirty flag and schema stamp follow the value; everybody else holds
 *  the immutable data handed out by {@link #data}. */
public class HallState extends LazyData {

    public static final Codec<HallState> CODEC = HallStateData.CODEC
            .xmap(HallState::new, HallState::data);

    public static final SavedDataType<HallState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hall"),
            HallState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private HallStateData data;

    public HallState() {
        this(HallStateData.empty());
    }

    private HallState(HallStateData data) {
        this.data = data;
    }

    public static HallState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** The saved state if there is one, else a fresh empty value that
     *  is not registered with the storage. */
    public static HallState peek(MinecraftServer server) {
        // Read-only look-up: a fresh state returned here is never saved, so updating it has no
        // lasting effect.
        HallState saved = server.getDataStorage().get(TYPE);
        return saved != null ? saved : new HallState();
    }

    public HallStateData data() {
        return data;
    }

    /** Replaces the value and marks the state dirty, unless the data
     *  was written by a newer schema: then every write is refused. */
    public void update(UnaryOperator<HallStateData> change) {
        // Data from a newer schema is kept as read and never marked dirty, so it is never
        // overwritten with fields this code would drop.
        if (data.newer()) {
            return;
        }
        // Stamping after the change lifts older data to the current schema on the first write.
        data = change.apply(data).stamped();
        setDirty();
    }
}
