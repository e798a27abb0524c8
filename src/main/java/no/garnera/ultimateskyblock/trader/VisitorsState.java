/*
 * Stores VisitorsData as server saved data under the id "ultimateskyblock:visitors", encoded
 * through VisitorsData.CODEC. get goes through LazyData.lazy, while peek only reads storage and
 * falls back to a fresh empty state that is not put into storage. Any change to the data goes
 * through update.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;

import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

public class VisitorsState extends LazyData {

    /**
     * Decoding wraps the data in a new state through the private constructor, and encoding just
     * unwraps it.
     */
    public static final Codec<VisitorsState> CODEC = VisitorsData.CODEC.xmap(VisitorsState::new, VisitorsState::data);
    public static final SavedDataType<VisitorsState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "visitors"),
            VisitorsState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Replaced as a whole, and only by update.
     */
    private VisitorsData data;

    public VisitorsState() {
        this(VisitorsData.empty());
    }

    private VisitorsState(VisitorsData data) {
        this.data = data;
    }

    public static VisitorsState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static VisitorsState peek(MinecraftServer server) {
        VisitorsState saved = server.getDataStorage().get(TYPE);
        return saved != null ? saved : new VisitorsState();
    }

    public VisitorsData data() {
        return data;
    }

    /**
     * Does nothing when the data comes from a newer schema. Otherwise it applies the change and
     * calls setDirty so the new value gets written.
     */
    public void update(UnaryOperator<VisitorsData> change) {
        if (data.newer()) {
            return;
        }
        data = change.apply(data);
        setDirty();
    }
}
