// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level of a MinecraftServer, with its
// saved data and players (the game rules it reads are the server's); it ticks time, weather, block and random ticks,
// block entities and entities, and keeps its blocks, entities and times in region/level.dat. Build height is -64..319
// in the overworld and 0..255 elsewhere.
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
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final ServerClockManager clockManager = new ServerClockManager();
    private final EnvironmentAttributeSystem environmentAttributes = EnvironmentAttributeSystem.builder(this::getDayTime).build();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final net.minecraft.world.level.portal.PortalForcer portalForcer = new net.minecraft.world.level.portal.PortalForcer(this);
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
        // The Nether's biomes come from the game's nether preset (minecraft:multi_noise, as the world presets name it);
        // the other levels have their one usual biome.
        BiomeSource biomes = dimension == Level.NETHER ? netherBiomes(server) : new BiomeSource() {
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
        this.dragonFight = dimension == Level.END ? new EnderDragonFight(this) : null;
        this.respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, 64, 0), 0.0F, 0.0F);
        java.nio.file.Path root = server.getWorldPath(LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage(dimension == Level.OVERWORLD ? root.resolve("data")
                : root.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                        .resolve(dimension.identifier().getPath()).resolve("data"));
    }

    // --- saving: what the game keeps in level.dat and the region files, written plainly to one file per level ---

    /** Each saved chunk's tag, by its position's key. */
    private final Map<Long, net.minecraft.nbt.CompoundTag> savedChunks = new HashMap<>();

    /** This level's block, entity and time file, beside its data folder. */
    private java.nio.file.Path levelFile() {
        java.nio.file.Path root = server.getWorldPath(LevelResource.ROOT);
        java.nio.file.Path dim = dimension() == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension().identifier().getNamespace()).resolve(dimension().identifier().getPath());
        return dim.resolve("region").resolve("level.dat");
    }

    @Override
    protected boolean isNewChunk(long key) {
        return !savedChunks.containsKey(key);
    }

    /**
     * Saves the level as the game does on each save: its times and weather, its own attachments, every chunk made
     * (with its attachments, structure starts and references), blocks, block entities, the block ticks still due and the
     * entities that are saved.
     */
    public void saveLevel() {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess());
        out.putLong("Time", gameTime);
        out.putLong("DayTime", dayTime);
        out.putBoolean("raining", raining);
        out.putBoolean("thundering", thundering);
        out.putInt("rainTime", rainTime);
        out.putInt("thunderTime", thunderTime);
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.writePersistent(this, out);
        net.minecraft.nbt.CompoundTag tag = out.buildResult();
        // The world's hardcore flag is kept with the overworld.
        if (dimension() == Level.OVERWORLD) tag.putBoolean("hardcore", server.isHardcore());
        if (respawnData != null) {
            net.minecraft.nbt.CompoundTag spawn = new net.minecraft.nbt.CompoundTag();
            spawn.putString("dimension", respawnData.dimension().identifier().toString());
            spawn.putInt("x", respawnData.pos().getX());
            spawn.putInt("y", respawnData.pos().getY());
            spawn.putInt("z", respawnData.pos().getZ());
            spawn.putFloat("yaw", respawnData.yaw());
            spawn.putFloat("pitch", respawnData.pitch());
            tag.put("spawn", spawn);
        }
        net.minecraft.nbt.ListTag chunkList = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.level.chunk.LevelChunk chunk : loadedChunks()) {
            net.minecraft.world.level.storage.TagValueOutput c = net.minecraft.world.level.storage.TagValueOutput
                    .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess());
            c.putInt("x", chunk.getPos().x());
            c.putInt("z", chunk.getPos().z());
            net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.writePersistent(chunk, c);
            net.minecraft.nbt.CompoundTag chunkTag = c.buildResult();
            chunkTag.put("structures", structures(chunk));
            chunkList.add(chunkTag);
        }
        tag.put("chunks", chunkList);
        net.minecraft.nbt.ListTag blockList = new net.minecraft.nbt.ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            net.minecraft.nbt.CompoundTag b = new net.minecraft.nbt.CompoundTag();
            b.putInt("x", e.getKey().getX());
            b.putInt("y", e.getKey().getY());
            b.putInt("z", e.getKey().getZ());
            b.putString("state", e.getValue().toString());
            blockList.add(b);
        }
        tag.put("blocks", blockList);
        net.minecraft.nbt.ListTag beList = new net.minecraft.nbt.ListTag();
        for (BlockEntity be : blockEntitiesView()) {
            if (!be.isRemoved()) beList.add(be.saveWithFullMetadata(registryAccess()));
        }
        tag.put("block_entities", beList);
        net.minecraft.nbt.ListTag tickList = new net.minecraft.nbt.ListTag();
        for (ScheduledTick t : scheduledTicks) {
            net.minecraft.nbt.CompoundTag b = new net.minecraft.nbt.CompoundTag();
            b.putInt("x", t.pos().getX());
            b.putInt("y", t.pos().getY());
            b.putInt("z", t.pos().getZ());
            b.putString("i", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(t.block())));
            b.putLong("t", t.due() - gameTime);
            tickList.add(b);
        }
        tag.put("block_ticks", tickList);
        net.minecraft.nbt.ListTag entityList = new net.minecraft.nbt.ListTag();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer || e.isRemoved() || e.isPassenger()) continue;
            net.minecraft.world.level.storage.TagValueOutput eo = net.minecraft.world.level.storage.TagValueOutput
                    .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess());
            if (e.save(eo)) entityList.add(eo.buildResult());
        }
        tag.put("entities", entityList);
        try {
            java.nio.file.Path file = levelFile();
            java.nio.file.Files.createDirectories(file.getParent());
            net.minecraft.nbt.NbtIo.writeCompressed(tag, file);
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not save level " + dimension().identifier() + ": " + e);
        }
    }

    /**
     * Loads what {@link #saveLevel} wrote, if anything: times and weather, attachments, then the saved chunks come
     * back (Fabric's CHUNK_LOAD fires with newChunk false), with their blocks, block entities, block ticks and entities.
     */
    public void loadLevel() {
        java.nio.file.Path file = levelFile();
        if (!java.nio.file.Files.isRegularFile(file)) return;
        net.minecraft.nbt.CompoundTag tag;
        try {
            tag = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        } catch (java.io.IOException e) {
            System.err.println("[stand-in] could not load level " + dimension().identifier() + ": " + e);
            return;
        }
        net.minecraft.world.level.storage.ValueInput in = net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), tag);
        gameTime = in.getLongOr("Time", 0L);
        dayTime = in.getLongOr("DayTime", 0L);
        raining = in.getBooleanOr("raining", false);
        thundering = in.getBooleanOr("thundering", false);
        rainTime = in.getIntOr("rainTime", 0);
        thunderTime = in.getIntOr("thunderTime", 0);
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.readPersistent(this, in);
        // An older world kept the game rules with its overworld.
        if (dimension() == Level.OVERWORLD) getGameRules().load(tag.getCompoundOrEmpty("game_rules"));
        if (dimension() == Level.OVERWORLD) server.setHardcore(tag.getBooleanOr("hardcore", server.isHardcore()));
        tag.getCompound("spawn").ifPresent(spawn -> {
            net.minecraft.resources.Identifier dim = net.minecraft.resources.Identifier.tryParse(spawn.getStringOr("dimension", "minecraft:overworld"));
            respawnData = LevelData.RespawnData.of(ResourceKey.create(Registries.DIMENSION, dim == null ? Level.OVERWORLD.identifier() : dim),
                    new BlockPos(spawn.getIntOr("x", 0), spawn.getIntOr("y", 64), spawn.getIntOr("z", 0)),
                    spawn.getFloatOr("yaw", 0.0F), spawn.getFloatOr("pitch", 0.0F));
        });
        net.minecraft.nbt.ListTag chunkList = tag.getListOrEmpty("chunks");
        for (int i = 0; i < chunkList.size(); i++) {
            net.minecraft.nbt.CompoundTag c = chunkList.getCompoundOrEmpty(i);
            savedChunks.put(net.minecraft.world.level.ChunkPos.pack(c.getIntOr("x", 0), c.getIntOr("z", 0)), c);
        }
        net.minecraft.nbt.ListTag blockList = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockList.size(); i++) {
            net.minecraft.nbt.CompoundTag b = blockList.getCompoundOrEmpty(i);
            BlockState.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, net.minecraft.nbt.StringTag.valueOf(b.getStringOr("state", "")))
                    .result().ifPresent(state -> restoreBlock(new BlockPos(b.getIntOr("x", 0), b.getIntOr("y", 0), b.getIntOr("z", 0)), state));
        }
        for (int i = 0; i < chunkList.size(); i++) {
            net.minecraft.nbt.CompoundTag c = chunkList.getCompoundOrEmpty(i);
            net.minecraft.world.level.chunk.LevelChunk chunk = getChunk(c.getIntOr("x", 0), c.getIntOr("z", 0));
            net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.readPersistent(chunk,
                    net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), c));
        }
        net.minecraft.nbt.ListTag beList = tag.getListOrEmpty("block_entities");
        for (int i = 0; i < beList.size(); i++) {
            net.minecraft.nbt.CompoundTag b = beList.getCompoundOrEmpty(i);
            BlockPos pos = new BlockPos(b.getIntOr("x", 0), b.getIntOr("y", 0), b.getIntOr("z", 0));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), b, registryAccess());
            if (be != null) setBlockEntity(be);
        }
        net.minecraft.nbt.ListTag tickList = tag.getListOrEmpty("block_ticks");
        for (int i = 0; i < tickList.size(); i++) {
            net.minecraft.nbt.CompoundTag b = tickList.getCompoundOrEmpty(i);
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(b.getStringOr("i", ""));
            if (id == null || !net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(id)) continue;
            scheduleTick(new BlockPos(b.getIntOr("x", 0), b.getIntOr("y", 0), b.getIntOr("z", 0)),
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(id), (int) b.getLongOr("t", 0L));
        }
        net.minecraft.nbt.ListTag entityList = tag.getListOrEmpty("entities");
        for (int i = 0; i < entityList.size(); i++) {
            net.minecraft.world.entity.EntityType.create(net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, registryAccess(), entityList.getCompoundOrEmpty(i)),
                    this, net.minecraft.world.entity.EntitySpawnReason.LOAD).ifPresent(this::addFreshEntity);
        }
    }

    private net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext pieceContext() {
        return new net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext(registryAccess(),
                getStructureTemplateManager());
    }

    /**
     * The chunk's structures as the game's chunk keeps them: "starts", each start's tag under its structure's id, and
     * "References", the start chunks (packed positions) of each structure that reaches into it.
     */
    private net.minecraft.nbt.CompoundTag structures(net.minecraft.world.level.chunk.LevelChunk chunk) {
        Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = registryAccess().lookupOrThrow(Registries.STRUCTURE);
        net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context = pieceContext();
        net.minecraft.nbt.CompoundTag starts = new net.minecraft.nbt.CompoundTag();
        chunk.getAllStarts().forEach((structure, start) -> {
            net.minecraft.resources.Identifier id = registry.getKey(structure);
            if (id != null) starts.put(id.toString(), start.createTag(context, chunk.getPos()));
        });
        net.minecraft.nbt.CompoundTag references = new net.minecraft.nbt.CompoundTag();
        chunk.getAllReferences().forEach((structure, chunks) -> {
            net.minecraft.resources.Identifier id = registry.getKey(structure);
            if (id != null && !chunks.isEmpty()) references.putLongArray(id.toString(), chunks.toLongArray());
        });
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("starts", starts);
        tag.put("References", references);
        return tag;
    }

    /** Reads a saved chunk's structure starts and references back into it (a structure no longer registered is left out). */
    public void readStructures(net.minecraft.world.level.chunk.LevelChunk chunk) {
        net.minecraft.nbt.CompoundTag tag = savedChunks.get(chunk.getPos().pack());
        if (tag == null) return;
        Registry<net.minecraft.world.level.levelgen.structure.Structure> registry = registryAccess().lookupOrThrow(Registries.STRUCTURE);
        net.minecraft.nbt.CompoundTag structures = tag.getCompoundOrEmpty("structures");
        net.minecraft.nbt.CompoundTag starts = structures.getCompoundOrEmpty("starts");
        net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context = pieceContext();
        for (String id : starts.keySet()) {
            net.minecraft.world.level.levelgen.structure.Structure structure = registry.getValue(net.minecraft.resources.Identifier.tryParse(id));
            net.minecraft.world.level.levelgen.structure.StructureStart start = net.minecraft.world.level.levelgen.structure.StructureStart
                    .loadStaticStart(context, starts.getCompoundOrEmpty(id), seed);
            if (structure != null && start != null) chunk.setStartForStructure(structure, start);
        }
        net.minecraft.nbt.CompoundTag references = structures.getCompoundOrEmpty("References");
        for (String id : references.keySet()) {
            net.minecraft.world.level.levelgen.structure.Structure structure = registry.getValue(net.minecraft.resources.Identifier.tryParse(id));
            if (structure == null) continue;
            for (long start : references.getLongArray(id).orElse(new long[0])) chunk.addReferenceForStructure(structure, start);
        }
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

    private static BiomeSource netherBiomes(MinecraftServer server) {
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        Biomes.bootstrap(biomes);
        return net.minecraft.world.level.biome.MultiNoiseBiomeSource.nether(biomes);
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

    /**
     * Always true here; the game's level says yes only for chunks whose entities are ticking.
     */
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
        return server.getGameRules();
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

    public net.minecraft.world.level.portal.PortalForcer getPortalForcer() {
        return portalForcer;
    }

    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    /**
     * Always null here; the game's level gives the raid covering that position, if one is going
     * on.
     */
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
        // Maps live only in this in-memory table here, while the game's overworld keeps each map
        // in its data storage.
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
        // Counts every player in the level; the game's level counts only the players it sent to,
        // those within 32 blocks of the position (512 when forced).
        return players().size();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean important, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, boolean important,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Checks only the level; the game's level also needs the player within 32 blocks of the
        // position (512 when forced), or sends nothing.
        return player.level() == this;
    }

    /** The part of a day-time tick the day clock has run but not yet counted. */
    private float clockPart;

    /**
     * One tick: advances game and day time (by the day clock's rate), runs the block ticks that are due (see {@link #scheduleTick}), then ticks
     * every block entity that has a ticker and every entity, and the End's dragon fight.
     */
    public void tick() {
        gameTime++;
        // The day time runs at its clock's rate (a clock slowed to 0.5 advances it every other tick).
        clockPart += dimensionType().defaultClock().map(clock -> clockManager.getInstance(clock).rate()).orElse(1.0F);
        dayTime += (long) clockPart;
        clockPart -= (long) clockPart;
        weatherCycle();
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
        randomTicks();
        for (BlockEntity be : List.copyOf(blockEntitiesView())) {
            if (!be.isRemoved()) tickBlockEntity(be);
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) e.tick();
            if (!e.isRemoved() && e.level() == this) checkInsideBlocks(e);
        }
        if (dragonFight != null) dragonFight.tick();
        tickSpawners();
    }

    /** After its tick, every block the entity's box is inside is told so (BlockBehaviour.entityInside), as the game does. */
    private void checkInsideBlocks(Entity entity) {
        net.minecraft.world.phys.AABB box = entity.getBoundingBox().deflate(1.0E-5);
        net.minecraft.world.entity.InsideBlockEffectApplier effects = net.minecraft.world.entity.InsideBlockEffectApplier.immediate(entity);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (!state.isAir()) state.entityInside(this, pos, entity, effects, true);
                    if (entity.isRemoved()) return;
                }
            }
        }
    }

    private final net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner traderSpawner =
            dimension() == Level.OVERWORLD ? new net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner() : null;

    // Weather: each of rain and thunder runs on its own countdown; when it ends the weather turns and a new span
    // is drawn (a long clear span, a shorter wet one). Only a level with a sky has weather.
    private int rainTime;
    private int thunderTime;

    private void weatherCycle() {
        // Runs whatever the weather game rule says, unlike the game, which holds the countdowns
        // while its weather cycle rule is off. The spans drawn match the game's: thunder 3600 to
        // 15599 ticks, rain 12000 to 23999, clear 12000 to 179999.
        if (!dimensionType().hasSkyLight()) return;
        if (thunderTime <= 0) thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        else if (--thunderTime == 0) thundering = !thundering;
        if (rainTime <= 0) rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        else if (--rainTime == 0) raining = !raining;
    }

    @Override
    public boolean isThundering() {
        // Turns on at once when both flags are set; the game's level goes by the thunder level,
        // which fades in and out over several ticks.
        return raining && thundering;
    }

    /** Chunks this many chunks or fewer from a player get random ticks. */
    private static final int RANDOM_TICK_CHUNKS = 8;

    /**
     * Random ticks as the game gives them: each tick, each section of each chunk near a player has the game rule's
     * random tick speed (3) of random positions picked, and a randomly ticking block there (or lava, through its
     * LiquidBlock) gets its randomTick. The same odds are given here per block (speed in 4096, whole multiples ticking
     * it that many times), since this level keeps its blocks by position, not by section.
     */
    private void randomTicks() {
        int speed = getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        List<ServerPlayer> near = players();
        if (speed <= 0 || near.isEmpty()) return;
        List<Map.Entry<BlockPos, BlockState>> ticking = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (e.getValue().isRandomlyTicking() && nearPlayer(near, e.getKey())) ticking.add(e);
        }
        for (Map.Entry<BlockPos, BlockState> e : ticking) {
            int times = speed / 4096 + (random.nextInt(4096) < speed % 4096 ? 1 : 0);
            for (int i = 0; i < times; i++) {
                BlockState state = getBlockState(e.getKey());
                if (state.isRandomlyTicking()) state.randomTick(this, e.getKey(), random);
            }
        }
    }

    private static boolean nearPlayer(List<ServerPlayer> players, BlockPos pos) {
        for (ServerPlayer p : players) {
            if (Math.abs((p.getBlockX() >> 4) - (pos.getX() >> 4)) <= RANDOM_TICK_CHUNKS
                    && Math.abs((p.getBlockZ() >> 4) - (pos.getZ() >> 4)) <= RANDOM_TICK_CHUNKS) return true;
        }
        return false;
    }

    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        @SuppressWarnings("unchecked")
        BlockEntityType<T> type = (BlockEntityType<T>) be.getType();
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    /** Whether this level was saved before (a world's overworld that never was is a new world). */
    public boolean hasSavedLevel() {
        return java.nio.file.Files.isRegularFile(levelFile());
    }

    private final net.minecraft.world.level.levelgen.PhantomSpawner phantomSpawner =
            dimension() == Level.OVERWORLD ? new net.minecraft.world.level.levelgen.PhantomSpawner() : null;

    /** Natural spawning near the players (while mobs spawn), then the level's custom spawners: the overworld's phantoms and wandering trader. */
    private void tickSpawners() {
        boolean spawnEnemies = getGameRules().get(GameRules.SPAWN_MONSTERS);
        if (getGameRules().get(GameRules.SPAWN_MOBS)) net.minecraft.world.level.NaturalSpawner.spawnForChunks(this, spawnEnemies);
        if (phantomSpawner != null) phantomSpawner.tick(this, spawnEnemies);
        if (traderSpawner != null) traderSpawner.tick(this, spawnEnemies);
    }
}
