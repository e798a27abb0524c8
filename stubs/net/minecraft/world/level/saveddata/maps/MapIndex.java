// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapIndex: hands out map ids in order.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class MapIndex extends SavedData {
    /**
     * A file with no "map" field fails to parse here; the game reads it as -1.
     */
    public static final Codec<MapIndex> CODEC = Codec.INT.fieldOf("map").codec().xmap(MapIndex::new, i -> i.lastMapId);
    public static final SavedDataType<MapIndex> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("idcounts"),
            MapIndex::new, CODEC, DataFixTypes.SAVED_DATA_MAP_DATA);

    private int lastMapId;

    public MapIndex() {
        this(-1);
    }

    private MapIndex(int lastMapId) {
        this.lastMapId = lastMapId;
    }

    public MapId getNextMapId() {
        MapId id = new MapId(++lastMapId);
        setDirty();
        return id;
    }
}
