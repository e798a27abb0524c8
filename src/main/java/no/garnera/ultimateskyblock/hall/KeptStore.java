package no.garnera.ultimateskyblock.hall;

import java.util.HashMap;
import java.util.Map;

/**
 * Blocks players placed at kept hall cells, keyed by packed block position, with the exact state
 * and who placed it. These cells never drop and are put back when the hall is restored.
 */
public final class KeptStore extends no.garnera.ultimateskyblock.core.LazyData {
    /** One kept cell: the exact block state, and who placed it. Owner is "" when none was recorded. */
    public record Entry(net.minecraft.world.level.block.state.BlockState state, String owner) {
        /**
         * A missing owner decodes as "", so records written without an owner still load.
         */
        public static final com.mojang.serialization.Codec<Entry> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
                net.minecraft.world.level.block.state.BlockState.CODEC.fieldOf("state").forGetter(Entry::state),
                com.mojang.serialization.Codec.STRING.optionalFieldOf("owner", "").forGetter(Entry::owner)
        ).apply(instance, Entry::new));
    }

    public record Data(int schema, Map<String, Entry> cells) {
        public static final int SCHEMA = 1;
        public static final Data EMPTY = new Data(SCHEMA, Map.of());
        public static final com.mojang.serialization.Codec<Data> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
                com.mojang.serialization.Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(d -> Math.max(SCHEMA, d.schema)),
                com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, Entry.CODEC)
                        .optionalFieldOf("cells", Map.of()).forGetter(Data::cells)
        ).apply(instance, (schema, cells) -> new Data(schema, Map.copyOf(cells))));
    }

    public static final com.mojang.serialization.Codec<KeptStore> CODEC = Data.CODEC.xmap(KeptStore::new, s -> s.data);
    /**
     * Saved with the command-storage data fixers under the ultimateskyblock:kept_cells id.
     */
    public static final net.minecraft.world.level.saveddata.SavedDataType<KeptStore> TYPE = new net.minecraft.world.level.saveddata.SavedDataType<>(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "kept_cells"), KeptStore::new, CODEC,
            net.minecraft.util.datafix.DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private Data data;
    /**
     * The Data the cached position set was built from; compared by identity, which holds because
     * every change replaces Data.
     */
    private Data positionsFor;
    // Cached membership set, rebuilt only when the data changes.
    private it.unimi.dsi.fastutil.longs.LongOpenHashSet positions = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    public KeptStore() { this(Data.EMPTY); }

    private KeptStore(Data data) { this.data = data; }

    /** The kept cells, as packed block positions. */
    public it.unimi.dsi.fastutil.longs.LongSet positions() {
        if (positionsFor != data) {
            it.unimi.dsi.fastutil.longs.LongOpenHashSet set = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
            // Keys are packed block positions written as decimal strings, as put and remove write
            // them.
            data.cells().keySet().forEach(key -> set.add(Long.parseLong(key)));
            positions = set;
            positionsFor = data;
        }
        return positions;
    }

    public static KeptStore get(net.minecraft.server.MinecraftServer server) {
        return no.garnera.ultimateskyblock.core.LazyData.lazyOverworld(server, TYPE);
    }

    public static Map<String, Entry> cells(net.minecraft.server.MinecraftServer server) {
        return get(server).data.cells();
    }

    /** Record a kept cell; the store is marked dirty only when it changed. */
    public static void put(net.minecraft.server.MinecraftServer server, long pos, Entry entry) {
        KeptStore store = get(server);
        Map<String, Entry> next = new HashMap<>(store.data.cells());
        // Map.put returns the old entry; an equal one means nothing changed and the store stays
        // clean.
        if (entry.equals(next.put(Long.toString(pos), entry))) return; // already kept this way
        store.data = new Data(store.data.schema(), Map.copyOf(next));
        store.setDirty();
    }

    /** Drop a kept cell, returning whether the store changed. */
    public static boolean remove(net.minecraft.server.MinecraftServer server, long pos) {
        KeptStore store = get(server);
        // Unknown positions leave the store untouched and clean.
        if (!store.data.cells().containsKey(Long.toString(pos))) return false;
        Map<String, Entry> next = new HashMap<>(store.data.cells());
        next.remove(Long.toString(pos));
        store.data = new Data(store.data.schema(), Map.copyOf(next));
        store.setDirty();
        return true;
    }
}
