// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension that stores block states, block entities and
// entities by position, with its game time and random. Every position inside the build height counts as loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import java.util.Optional;

import com.mojang.serialization.Codec;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor, AttachmentTarget, AutoCloseable {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    protected final RandomSource random;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, Integer> lightEmitters = new HashMap<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private Difficulty difficulty = Difficulty.NORMAL;
    private DimensionType dimensionType;
    private Holder<Biome> defaultBiome = Holder.direct(new Biome(Biome.Precipitation.RAIN, 0.8F));

    /** A block tick asked for with {@link #scheduleTick}, due at the given game time. */
    public record ScheduledTick(BlockPos pos, Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height, RandomSource random) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
        this.random = random;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The overworld's day clock, which its day time runs by. */
    private static final Holder<net.minecraft.world.clock.WorldClock> OVERWORLD_CLOCK = Holder.direct(new net.minecraft.world.clock.WorldClock("overworld"));

    public DimensionType dimensionType() {
        if (dimensionType == null) {
            dimensionType = new DimensionType(dimension != NETHER && dimension != END, dimension == NETHER, minY, height,
                    dimension == OVERWORLD ? Optional.of(OVERWORLD_CLOCK) : Optional.empty());
        }
        return dimensionType;
    }

    public void setDimensionType(DimensionType type) {
        this.dimensionType = type;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The inhabited time is always 0 and the moon brightness is fixed at 0.25 here, where the
        // game reads the chunk's inhabited time and the current moon phase.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.25F);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public int getSeaLevel() {
        // Fixed at 63 here, where a server level in the game reads the sea level from its chunk
        // generator.
        return 63;
    }

    /** Night (and the dark part of dusk and dawn): day time 13000 to 23000. */
    public boolean isDarkOutside() {
        long t = Math.floorMod(dayTime, 24000L);
        return t >= 13000L && t < 23000L;
    }

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    // --- build height ---

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMaxY() {
        return minY + height - 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minY || y > getMaxY();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        // Only the build height is checked here; the game also needs the chunk at the position to
        // be loaded.
        return !isOutsideBuildHeight(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true here, as are the checks below that return true, where the game answers true
        // only for chunks that are loaded.
        return true;
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return true;
    }

    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public int getSectionsCount() {
        return height >> 4;
    }

    public int getSectionIndex(int y) {
        return getSectionIndexFromSectionY(y >> 4);
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (minY >> 4);
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (minY >> 4);
    }

    // --- chunks (views of this level's storage, kept so data attached to them stays) ---

    /** The chunk, made the first time it is asked for; in a server level it is generated, then Fabric's CHUNK_LOAD fires. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            if (this instanceof net.minecraft.server.level.ServerLevel server) {
                // The chunk's biomes first, from its generator's source (a source of one biome leaves the default).
                net.minecraft.world.level.biome.BiomeSource biomes = server.getChunkSource().getGenerator().getBiomeSource();
                if (biomes.possibleBiomes().size() > 1) chunk.fillBiomesFromNoise(biomes.createUncachedResolver(server.getChunkSource().randomState()));
                net.minecraft.world.level.chunk.status.ChunkStatusTasks.generate(server, chunk, isNewChunk(key));
                ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(server, chunk, isNewChunk(key));
            }
        }
        return chunk;
    }

    /** Whether the chunk at that key was never saved (so it is generated now); a server level knows its saved ones. */
    protected boolean isNewChunk(long key) {
        return true;
    }

    /** Puts a saved block back as loading a chunk does: no block updates, no placing side effects. */
    protected void restoreBlock(BlockPos pos, BlockState state) {
        BlockPos key = pos.immutable();
        if (state.isAir()) return;
        blocks.put(key, state);
        int light = state.getLightEmission();
        if (light > 0) lightEmitters.put(key, light);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        // With create false the chunk is still made here; the game returns null for a chunk that
        // is not yet loaded.
        return getChunk(chunkX, chunkZ);
    }

    public ChunkAccess getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunks made so far. */
    public List<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    // --- biomes ---

    public Holder<Biome> getBiome(BlockPos pos) {
        return getChunkAt(pos).getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    /** The biome of every place no chunk has its own biome for. */
    public Holder<Biome> getDefaultBiome() {
        return defaultBiome;
    }

    public void setDefaultBiome(Holder<Biome> biome) {
        this.defaultBiome = biome;
    }

    public BiomeResolver uncachedBiomeResolver() {
        return (x, y, z) -> defaultBiome;
    }

    public BiomeManager getBiomeManager() {
        return new BiomeManager((x, y, z) -> getChunk(x >> 2, z >> 2).getNoiseBiome(x, y, z));
    }

    public Biome.Precipitation precipitationAt(BlockPos pos) {
        if (!raining) return Biome.Precipitation.NONE;
        if (!canSeeSky(pos)) return Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }

    public boolean isRainingAt(BlockPos pos) {
        return precipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // --- light (block light spreads from light-emitting blocks, losing one level per block) ---

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).propagatesSkylightDown()) return false;
        }
        return true;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light here is 15 only with a clear column straight up, else 0, where the game's sky
        // light also spreads sideways and under overhangs.
        if (layer == LightLayer.SKY) return dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        // Opaque blocks are ignored here: each emitter gives its level minus its Manhattan
        // distance, so a torch of 14 three blocks away gives 11 even through stone, where the
        // game's light engine stops light at opaque blocks.
        int best = 0;
        for (Map.Entry<BlockPos, Integer> e : lightEmitters.entrySet()) {
            best = Math.max(best, e.getValue() - e.getKey().distManhattan(pos));
        }
        return Math.max(0, best);
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    public LevelLightEngine getLightEngine() {
        return new LevelLightEngine(this);
    }

    // --- redstone (a neighbouring redstone block or lever that is on, or a powered comparator facing away, powers a position) ---

    public boolean hasNeighborSignal(BlockPos pos) {
        // Only a redstone block, a lever that is on, or a powered comparator facing away count
        // here, where the game asks every neighbour for its signal, so torches, wires, buttons and
        // the rest also power a position.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockState state = getBlockState(pos.relative(d));
            if (state.is(Blocks.REDSTONE_BLOCK) || state.is(Blocks.LEVER) && state.getValue(net.minecraft.world.level.block.LeverBlock.POWERED)) {
                return true;
            }
            if (state.getBlock() instanceof net.minecraft.world.level.block.ComparatorBlock && state.getValue(net.minecraft.world.level.block.ComparatorBlock.POWERED)
                    && state.getValue(net.minecraft.world.level.block.ComparatorBlock.FACING) == d) {
                return true;
            }
        }
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        // Always 15 or 0 here, where the game returns the strongest neighbour signal, anywhere
        // from 0 to 15.
        return hasNeighborSignal(pos) ? 15 : 0;
    }

    // --- collision ---

    /** Whether no block's collision shape meets the box. */
    public boolean noCollision(AABB box) {
        // Only blocks are checked here, where the game also counts the world border and entities
        // that can be collided with.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState state = getBlockState(p);
                    if (state.isAir()) continue;
                    for (AABB part : state.getCollisionShape(this, p).move(x, y, z).toAabbs()) {
                        if (part.intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity is ignored here, so its own collisions with other entities are not checked as
        // they are in the game.
        return noCollision(box);
    }

    public boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** Whether the state could go at the position without meeting an entity that blocks building. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        for (AABB part : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            for (Entity e : getAllEntities()) {
                if (e.blocksBuilding() && e.getBoundingBox().intersects(part)) return false;
            }
        }
        return true;
    }

    public Optional<BlockPos> findSupportingBlock(Entity entity, AABB box) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        AABB below = new AABB(box.minX, box.minY - 1.0E-6, box.minZ, box.maxX, box.minY, box.maxZ);
        for (int x = (int) Math.floor(below.minX); x <= (int) Math.floor(below.maxX); x++) {
            for (int z = (int) Math.floor(below.minZ); z <= (int) Math.floor(below.maxZ); z++) {
                BlockPos p = new BlockPos(x, (int) Math.floor(below.minY), z);
                if (!noCollision(new AABB(p)) && (!noCollision(below))) {
                    double d = p.distToCenterSqr(entity.position());
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** Walks the ray block by block and returns the first block (or source fluid, if asked) it meets. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Samples eight points per block along the ray, where the game walks the grid exactly, so
        // a block the ray only grazes can be missed. For example, a 2-block ray gives 16 steps.
        int steps = Math.max(1, (int) Math.ceil(length * 8.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = getBlockState(pos);
            boolean hit = switch (context.getBlock()) {
                // OUTLINE and VISUAL treat any non-air, non-liquid block as a full hit here, where
                // the game tests the ray against the block's outline shape.
                case COLLIDER, FALLDAMAGE_RESETTING -> !state.getCollisionShape(this, pos).isEmpty();
                case OUTLINE, VISUAL -> !state.isAir() && !(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);
            };
            FluidState fluid = state.getFluidState();
            if (!hit && !fluid.isEmpty()) {
                hit = switch (context.getFluid()) {
                    case NONE -> false;
                    case SOURCE_ONLY -> fluid.isSource();
                    case ANY -> true;
                    case WATER -> fluid.is(net.minecraft.world.level.material.Fluids.WATER);
                };
            }
            if (hit) {
                // The hit point here is the sample point and the face is the one nearest against
                // the ray's direction, where the game gives the exact point and the face of the
                // shape that was hit.
                return new BlockHitResult(at, net.minecraft.core.Direction.getApproximateNearest(delta.reverse()), pos, false);
            }
        }
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getApproximateNearest(delta.reverse()), BlockPos.containing(to));
    }

    // --- scheduled block ticks ---

    /** Asks for a block tick after the delay; one already asked for at the position for the block stands. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (hasScheduledTick(pos, block)) return;
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    public boolean hasScheduledTick(BlockPos pos, Block block) {
        for (ScheduledTick t : scheduledTicks) {
            if (t.pos().equals(pos) && t.block() == block) return true;
        }
        return false;
    }

    // Maps: only a server level keeps them.

    public net.minecraft.world.level.saveddata.maps.MapItemSavedData getMapData(net.minecraft.world.level.saveddata.maps.MapId id) {
        return null;
    }

    public void setMapData(net.minecraft.world.level.saveddata.maps.MapId id, net.minecraft.world.level.saveddata.maps.MapItemSavedData data) {
    }

    public net.minecraft.world.level.saveddata.maps.MapId getFreeMapId() {
        throw new UnsupportedOperationException("Only a server level hands out map ids");
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Stand-in only (what the game's point-of-interest index answers, for a nether portal): the positions holding the
     * block within the square of the radius round the position, at any height.
     */
    public List<BlockPos> positionsOf(Block block, BlockPos centre, int radius) {
        List<BlockPos> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (e.getValue().is(block) && Math.abs(p.getX() - centre.getX()) <= radius && Math.abs(p.getZ() - centre.getZ()) <= radius) {
                out.add(p);
            }
        }
        return out;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Puts the state at the position through its chunk (LevelChunk.setBlockState, see {@link #setBlockInChunk}); with
     * UPDATE_NEIGHBORS the six neighbours are then told. Returns false when nothing changed or the position is out of
     * height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        if (getChunkAt(pos).setBlockState(pos, state, flags) == null) return false;
        // Only the neighbours are told here; per the flags, the game also updates neighbour
        // shapes, sends the change to clients and updates light.
        if (!clientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos.immutable(), state.getBlock());
        return true;
    }

    /**
     * Stand-in only (the chunk's part of setting a block, which LevelChunk.setBlockState runs): stores the state; a
     * block entity of the old block is removed when the block changes, a new {@link EntityBlock} gets its block
     * entity; on a server the old block's removal and the new one's placing run. Returns the old state, or null when
     * nothing changed.
     */
    public BlockState setBlockInChunk(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        int light = state.getLightEmission();
        if (light > 0) lightEmitters.put(key, light);
        else lightEmitters.remove(key);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() != state.getBlock()) {
            be.preRemoveSideEffects(key, old);
            removeBlockEntity(key);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock && old.getBlock() == state.getBlock()) {
            // the block entity was removed on purpose; keep it removed until the block changes
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity made = entityBlock.newBlockEntity(key, state);
            if (made != null) setBlockEntity(made);
        }
        if (!clientSide) {
            if (old.getBlock() != state.getBlock() && (flags & Block.UPDATE_MOVE_BY_PISTON) == 0
                    && this instanceof net.minecraft.server.level.ServerLevel server) {
                old.affectNeighborsAfterRemoval(server, key, false);
            }
            state.onPlace(this, key, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        }
        return old;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // recursionLeft is ignored here; the game uses it to cap chained shape updates.
        return setBlock(pos, state, flags);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Removes the block, leaving the source fluid it held (water or lava), else air. */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        // Flowing fluid is replaced by air here, where the game puts back the fluid's own block,
        // flowing or source.
        BlockState left = !fluid.isSource() ? Blocks.AIR.defaultBlockState()
                : fluid.is(net.minecraft.world.level.material.Fluids.LAVA) ? Blocks.LAVA.defaultBlockState()
                : Blocks.WATER.defaultBlockState();
        return setBlock(pos, left, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /**
     * Breaks the block (leaving its fluid); with drop, its drops fall at the position (Block.dropResources, the four
     * argument one when no entity broke it).
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) {
            if (breaker == null) Block.dropResources(state, this, pos, getBlockEntity(pos));
            else Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        }
        return removeBlock(pos, false);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
    }

    public void blockUpdated(BlockPos pos, Block block) {
    }

    /** Tells the six neighbours that the block at the position changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are visited in Direction order here (down, up, north, south, west, east),
        // where the game tells west, east, down, up, north, then south.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos at = pos.relative(d);
            BlockState neighbour = getBlockState(at);
            if (!neighbour.isAir()) neighbour.handleNeighborChanged(this, at, block, null, false);
        }
    }

    /** A block's analog output changed: the blocks beside it (a comparator reading it) are told. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // All six neighbours are told here, where the game checks only the horizontal sides and
        // also reaches a comparator one block beyond a solid block.
        updateNeighborsAt(pos, block);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= minY; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return minY;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // --- block entities ---

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Puts the block entity at its position, replacing (removing) the one there; see {@link #removeBlockEntity}. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.get(pos);
        if (old != null && old != blockEntity) removeBlockEntity(pos);
        blockEntities.put(pos, blockEntity);
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        if (old != blockEntity && this instanceof net.minecraft.server.level.ServerLevel server) {
            ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, server);
        }
    }

    /** Every block entity in this level. */
    public java.util.Collection<BlockEntity> blockEntitiesView() {
        return java.util.Collections.unmodifiableCollection(blockEntities.values());
    }

    /** Removes the block entity there; in a server level Fabric's BLOCK_ENTITY_UNLOAD fires, before it is marked removed. */
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old == null) return;
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(old, server);
        }
        old.setRemoved();
    }

    // --- entities ---

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        boolean added = addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
        return added;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player p : players()) {
            if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** An explosion of the power there (a ServerExplosion, on the server); with NONE or TRIGGER it breaks no blocks. */
    public void explode(Entity source, double x, double y, double z, float power, boolean fire, ExplosionInteraction interaction) {
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            // The fire argument is not passed on, so no fire is started, where in the game an
            // explosion with fire sets fires.
            new ServerExplosion(server, source, new Vec3(x, y, z), power,
                    interaction != ExplosionInteraction.NONE && interaction != ExplosionInteraction.TRIGGER).explode();
        }
    }

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    /** The block entities that listen hear it (a sculk catalyst hears a death). */
    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
        // Only sculk catalysts hear the event here, and the other gameEvent overloads do nothing,
        // where the game sends every game event to all listeners in range.
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be instanceof net.minecraft.world.level.block.entity.SculkCatalystBlockEntity catalyst) catalyst.handleGameEvent(server, event, entity, pos);
        }
    }

    /** Adds the entity to this level's list; false if it is already here or removed. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity) && entity.level() == this) return false;
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    /** Every entity still in this level (removed ones, and ones that moved to another level, are dropped). */
    public List<Entity> getAllEntities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        return List.copyOf(entities);
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public abstract List<? extends Player> players();

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestDist = -1.0;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && (bestDist < 0.0 || d < bestDist)) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        // Spectators count here in both cases, where the game's filter always leaves them out.
        return getNearestPlayer(x, y, z, maxDistance, e -> creativeToo || !((Player) e).isCreative());
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** Drops the stack as an item entity at the block's centre. */
    public void popResource(BlockPos pos, ItemStack stack) {
        if (clientSide || stack.isEmpty()) return;
        addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    // --- effects (nothing is drawn or played) ---

    public void playSound(Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
    }

    public void playSound(Entity except, Entity source, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category,
            float volume, float pitch) {
    }

    public void playSound(Entity except, BlockPos pos, Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, Holder<net.minecraft.sounds.SoundEvent> sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void levelEvent(Entity except, int type, BlockPos pos, int data) {
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void close() {
    }
}
