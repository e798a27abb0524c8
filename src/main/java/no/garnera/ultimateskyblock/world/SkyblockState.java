package no.garnera.ultimateskyblock.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.SavedDataGuard;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/**
 * The saved facts of this world: where home stands and how the current run began.
 *
 * Identity lives here too: a schema, the mod version that last saved the world and the one it was born with.
 */
public class SkyblockState extends LazyData {
    /** The current world schema */
    public static final int SCHEMA = 3;

    /**
     * Absent fields decode to the same values the no-argument constructor uses, so a file missing
     * any key still loads as a fresh state would; the island is optional and comes back as null.
     */
    public static final Codec<SkyblockState> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.BOOL.optionalFieldOf("island_placed", false).forGetter(s -> s.islandPlaced),
                    BlockPos.CODEC.optionalFieldOf("island").forGetter(s -> Optional.ofNullable(s.island)),
                    Codec.STRING.optionalFieldOf("series", "").forGetter(s -> s.series),
                    Codec.INT.optionalFieldOf("run", 1).forGetter(s -> s.run),
                    Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(s -> s.startedAt),
                    Codec.LONG.optionalFieldOf("active_ticks", 0L).forGetter(s -> s.activeTicks),
                    Schema.FIELD.forGetter(s -> s.schema),
                    Codec.STRING.optionalFieldOf("saved_by", "").forGetter(s -> s.savedBy),
                    Codec.STRING.optionalFieldOf("born", "").forGetter(s -> s.born)
            ).apply(instance, SkyblockState::fromFields)
    );

    /**
     * The codec's data fixes run under the command storage type; the fresh-state constructor
     * serves when no file exists yet.
     */
    public static final SavedDataType<SkyblockState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "state"),
            SkyblockState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private boolean islandPlaced;
    private @Nullable BlockPos island;
    private String series;
    private int run;
    private long startedAt;
    private long activeTicks;
    private int schema;
    private String savedBy;
    private String born;

    /** A fresh, empty state */
    public SkyblockState() {
        // A new state stands at the current schema with run 1, no island, and empty series,
        // saved-by and born strings.
        this(false, null, "", 1, 0L, 0L, SCHEMA, "", "");
    }

    public SkyblockState(boolean islandPlaced, @Nullable BlockPos island, String series, int run, long startedAt, long activeTicks, int schema, String savedBy, String born) {
        this.islandPlaced = islandPlaced;
        this.island = island;
        this.series = series;
        this.run = run;
        this.startedAt = startedAt;
        this.activeTicks = activeTicks;
        this.schema = schema;
        this.savedBy = savedBy;
        this.born = born;
    }

    public int schema() {
        return this.schema;
    }

    /** The mod version that last stamped this world */
    public String savedBy() {
        return this.savedBy;
    }

    /** The mod version that made this world, set once; empty until the island is placed */
    public String born() {
        return this.born;
    }

    /** Stamps a migrated world with this build's version and the schema it now stands at */
    public void markMigrated(String modVersion, int schema) {
        this.schema = schema;
        this.savedBy = modVersion;
        this.setDirty(true);
    }

    public static SkyblockState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** True when this world's skyblock state file could not be read */
    public static boolean damaged(MinecraftServer server) {
        return SavedDataGuard.damaged(server, TYPE);
    }

    public static SkyblockState peek(MinecraftServer server) {
        return lazyPeek(server, TYPE);
    }

    /** True once the starter island has been placed in this world */
    public static boolean isSkyblock(MinecraftServer server) {
        // Reads through peek rather than get; a world with no placed island, or a fresh state,
        // reports false.
        return peek(server).islandPlaced;
    }

    public boolean islandPlaced() {
        return this.islandPlaced;
    }

    public @Nullable BlockPos island() {
        return this.island;
    }

    /** Records the placed island; the first placement also stamps the world's birth version */
    public void markIslandPlaced(BlockPos island, String bornVersion) {
        // Born is written only on the first placement and only while still empty, so moving the
        // island later never rewrites the birth version.
        if (!this.islandPlaced && this.born.isEmpty()) this.born = bornVersion;
        this.islandPlaced = true;
        // Kept as an immutable copy, so a mutable position passed in cannot change the stored
        // island afterwards.
        this.island = island.immutable();
        this.setDirty(true);
    }

    public String series() {
        return this.series;
    }

    public int run() {
        return this.run;
    }

    public long startedAt() {
        return this.startedAt;
    }

    public long activeTicks() {
        return this.activeTicks;
    }

    /** Begins a run and clears its clock */
    public void beginRun(String series, int run, long startedAt) {
        this.series = series;
        this.run = run;
        this.startedAt = startedAt;
        this.activeTicks = 0L;
        this.setDirty(true);
    }

    /** Accrues ticks against the current run's clock */
    public void addActiveTicks(long ticks) {
        // No bound is checked; a negative count lowers the clock.
        this.activeTicks += ticks;
        this.setDirty(true);
    }

    /**
     * The codec hands over boxed values and an optional island; an empty optional becomes a null
     * island here.
     */
    private static SkyblockState fromFields(Boolean islandPlaced, Optional<BlockPos> island, String series, Integer run, Long startedAt, Long activeTicks, Integer schema, String savedBy, String born) {
        return new SkyblockState(islandPlaced, island.orElse(null), series, run, startedAt, activeTicks, schema, savedBy, born);
    }
}
