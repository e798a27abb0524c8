/*
 * Keeps the notice board's saved data for a server as a saved-data entry encoded through
 * NoticeData's codec. get loads it lazily through the base class, while peek reads what storage
 * already holds and falls back to a fresh empty instance when there is none. Changes go only
 * through update, which replaces the data with a rebuilt copy and marks it dirty, unless the data
 * reports a newer save, which is left unchanged.
 */
package no.garnera.ultimateskyblock.contract;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.LazyData;

public class NoticeState extends LazyData {

    public static final Codec<NoticeState> CODEC = NoticeData.CODEC
            .xmap(NoticeState::new, NoticeState::data);
    public static final SavedDataType<NoticeState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "notices"), NoticeState::new,
            CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private NoticeData data;
    /**
     * Per-instance flag, so the newer-save warning is logged once for this loaded state rather
     * than on every refused update.
     */
    private boolean warned;

    public NoticeState() { this(NoticeData.empty()); }

    private NoticeState(NoticeData data) { this.data = data; }

    public static NoticeState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public static NoticeState peek(MinecraftServer server) {
        NoticeState saved = server.getDataStorage().get(TYPE);
        return saved != null ? saved : new NoticeState();
    }

    public NoticeData data() { return data; }

    public void update(java.util.function.Consumer<NoticeData.Builder> change) {
        if (data.newer()) {
            if (!warned) {
                warned = true;
                UltimateSkyblock.LOGGER.warn("{} was saved by a later version of the mod; "
                        + "it is read but not changed (TECH-SAVE-009)", "notices");
            }
            return;
        }
        NoticeData.Builder builder = data.toBuilder();
        change.accept(builder);
        data = builder.build();
        setDirty();
    }
}
