/*
 * Persists a per-world map from grave spots to owner UUID strings, saved through a codec that
 * holds a schema number and a "graves" map, and loaded lazily by get. add and remove edit the map
 * and call setDirty so the change gets saved. Both do nothing when the stored schema is above
 * SCHEMA, which leaves data from a later schema untouched. open reports how many entries the map
 * holds.
 */
package no.garnera.ultimateskyblock.grave;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Saved index of open graves and their owners.
 */
public class GraveIndex extends LazyData {
    public static final int SCHEMA = 1;

    public static final Codec<GraveIndex> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", 0).forGetter(s -> s.schema),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("graves", Map.of()).forGetter(s -> s.graves)
    ).apply(instance, GraveIndex::new));

    public static final SavedDataType<GraveIndex> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "graves"),
            GraveIndex::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final int schema;
    /** key is: dimension + block position; value is the owner's UUID */
    private final Map<String, String> graves = new HashMap<>();

    public GraveIndex() {
        this.schema = SCHEMA;
    }

    private GraveIndex(int schema, Map<String, String> graves) {
        // A schema that is missing (the codec then gives 0) or not positive is stored as SCHEMA,
        // so such saves count as current.
        this.schema = schema <= 0 ? SCHEMA : schema;
        this.graves.putAll(graves);
    }

    /** The world's grave index, loaded on first use. */
    public static GraveIndex get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // Builds dimension id, "|", then x,y,z; a grave at (10, 64, -3) in the overworld gives
        // "minecraft:overworld|10,64,-3".
        return level.dimension().identifier() + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    public boolean newer() {
        return schema > SCHEMA;
    }

    void add(ServerLevel level, BlockPos pos, UUID owner) {
        if (newer()) return;
        // A second grave at the same spot replaces the earlier owner, since the key depends only
        // on dimension and position.
        graves.put(key(level, pos), owner.toString());
        setDirty();
    }

    void remove(ServerLevel level, BlockPos pos) {
        if (newer()) return;
        // Only a real removal marks the data dirty, so removing an unknown spot does not force a
        // save.
        if (graves.remove(key(level, pos)) != null) setDirty();
    }

    /** The number of open graves in the index. */
    public int open() {
        return graves.size();
    }
}
