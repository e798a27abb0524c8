// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level of a MinecraftServer, with its
// saved data, game rules and players. Build height is -64..319 in the overworld and 0..255 elsewhere.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapIndex;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final ServerClockManager clockManager = new ServerClockManager();
    private final EnvironmentAttributeSystem environmentAttributes = EnvironmentAttributeSystem.builder(this::getDayTime).build();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final EnderDragonFight dragonFight;
    private LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this(server, dimension, seed, null);
    }

    /** A level whose generator is a noise generator with the given settings (a world preset's), or a plain one for null. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed,
            @org.jspecify.annotations.Nullable Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> noise) {
        super(dimension, false, dimension == Level.OVERWORLD ? -64 : 0, dimension == Level.OVERWORLD ? 384 : 256, RandomSource.create(seed));
        this.server = server;
        this.seed = seed;
        setDefaultBiome(vanillaBiome(server, dimension));
        BiomeSource biomes = new BiomeSource() {
            @Override
            public java.util.Set<Holder<Biome>> possibleBiomes() {
                return java.util.Set.of(getDefaultBiome());
            }

            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, RandomState state) {
                return getDefaultBiome();
            }
        };
        ChunkGenerator generator = noise == null ? new ChunkGenerator(biomes)
                : new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(biomes, noise);
        RandomState randomState = new RandomState(seed);
        this.chunkSource = new ServerChunkCache(this, generator, randomState, new ChunkGeneratorStructureState(randomState, seed));
        this.dragonFight = dimension == Level.END ? new EnderDragonFight() : null;
        this.respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, 64, 0), 0.0F, 0.0F);
        java.nio.file.Path root = server.getWorldPath(LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage(dimension == Level.OVERWORLD ? root.resolve("data")
                : root.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                        .resolve(dimension.identifier().getPath()).resolve("data"));
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    /** The dimension's usual biome (plains, nether wastes or the end) from the biome registry, added there if missing. */
    private static Holder<Biome> vanillaBiome(MinecraftServer server, ResourceKey<Level> dimension) {
        ResourceKey<Biome> key = dimension == Level.NETHER ? Biomes.NETHER_WASTES : dimension == Level.END ? Biomes.THE_END : Biomes.PLAINS;
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        java.util.Optional<Holder.Reference<Biome>> existing = biomes.get(key.identifier());
        if (existing.isPresent() && existing.get().isBound()) return existing.get();
        Biome biome = dimension == Level.NETHER ? new Biome(Biome.Precipitation.NONE, 2.0F)
                : dimension == Level.END ? new Biome(Biome.Precipitation.NONE, 0.5F) : new Biome(Biome.Precipitation.RAIN, 0.8F);
        return biomes.registerEntry(key, biome);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public net.minecraft.world.Difficulty getDifficulty() {
        return server.getWorldData() != null ? server.getWorldData().getDifficulty() : super.getDifficulty();
    }

    public boolean canSpawnEntitiesInChunk(net.minecraft.world.level.ChunkPos chunk) {
        return true;
    }

    /**
     * Adds the entity as the game does: its chunk is loaded (for a player, every chunk within the view distance),
     * and once it is in this level, Fabric's ENTITY_LOAD fires.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity) && entity.level() == this) return false;
        int radius = entity instanceof ServerPlayer ? server.getPlayerList().getViewDistance() : 0;
        int cx = entity.getBlockX() >> 4, cz = entity.getBlockZ() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) getChunk(x, z);
        }
        if (!super.addFreshEntity(entity)) return false;
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** The entity is no longer this level's (removed, or moved to another level): Fabric's ENTITY_UNLOAD fires. */
    public void entityLeft(Entity entity) {
        if (entities.remove(entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return server.getStructureTemplateManager();
    }

    public RecipeManager recipeAccess() {
        return server.getRecipeManager();
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** The overworld's day time (this level's own when it is the overworld). */
    public long getOverworldClockTime() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? getDayTime() : overworld.getDayTime();
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    public Raid getRaidAt(BlockPos pos) {
        return null;
    }

    /** The respawn point; kept by the overworld for the whole server. */
    public LevelData.RespawnData getRespawnData() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? respawnData : overworld.getRespawnData();
    }

    public void setRespawnData(LevelData.RespawnData data) {
        ServerLevel overworld = server.overworld();
        if (overworld == null || overworld == this) respawnData = data;
        else overworld.setRespawnData(data);
    }

    // Maps are kept by the overworld.

    @Override
    public MapItemSavedData getMapData(MapId id) {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? maps.get(id) : overworld.getMapData(id);
    }

    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
        ServerLevel overworld = server.overworld();
        if (overworld == null || overworld == this) maps.put(id, data);
        else overworld.setMapData(id, data);
    }

    @Override
    public MapId getFreeMapId() {
        ServerLevel overworld = server.overworld();
        if (overworld != null && overworld != this) return overworld.getFreeMapId();
        return dataStorage.computeIfAbsent(MapIndex.TYPE).getNextMapId();
    }

    // Particles are not shown; the calls report how many would be sent.

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean important, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean important,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    /**
     * One tick: advances game and day time, runs the block ticks that are due (see {@link #scheduleTick}), then ticks
     * every block entity that has a ticker and every entity.
     */
    public void tick() {
        gameTime++;
        dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> {
            if (t.due() <= gameTime) {
                due.add(t);
                return true;
            }
            return false;
        });
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
        for (BlockEntity be : List.copyOf(blockEntitiesView())) {
            if (!be.isRemoved()) tickBlockEntity(be);
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        @SuppressWarnings("unchecked")
        BlockEntityType<T> type = (BlockEntityType<T>) be.getType();
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}
