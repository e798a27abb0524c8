// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = UPDATE_INVISIBLE;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    /** Every block state made so far, numbered in the order they were made. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create((owner, values) -> {
            BlockState state = new BlockState(owner, values);
            BLOCK_STATE_REGISTRY.add(state);
            return state;
        });
        registerDefaultState(stateDefinition.any());
    }

    /** A block type's codec from its settings alone. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(Block.<B>propertiesCodec()).apply(instance, factory));
    }

    /** The settings field of a block type's codec: the stand-in writes none and reads back fresh settings. */
    protected static <B extends Block> RecordCodecBuilder<B, BlockBehaviour.Properties> propertiesCodec() {
        return MapCodec.<BlockBehaviour.Properties>unit(BlockBehaviour.Properties::of).forGetter(BlockBehaviour::properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    /**
     * The item that places this block: the block item under the block's id, else the block item of another id that
     * places it (a wheat crop's is its seeds, carrots' a carrot), else the item under the block's id.
     */
    @Override
    public Item asItem() {
        Item same = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
        if (same instanceof BlockItem placer && placer.getBlock() == this) return same;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem placer && placer.getBlock() == this) return item;
        }
        return same;
    }

    public String getDescriptionId() {
        ResourceKey<Block> id = properties.id();
        if (id == null) return "block.unregistered";
        return "block." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        level.popResource(pos, stack);
    }

    public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
        level.popResource(pos.relative(face), stack);
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state));
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** A shape in sixteenths of a block. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        return shape.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        return state;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /**
     * What breaking the block drops: its loot table rolled; where the data has no table for the block, the game's own
     * table (see {@link #vanillaLootTable}), rolled the same way so the drop listeners see it too (none when it has no
     * loot table or no item).
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        Block block = state.getBlock();
        Optional<ResourceKey<LootTable>> key = block.getLootTable();
        if (key.isEmpty()) return List.of();
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key.get());
        if (table == LootTable.EMPTY) table = block.vanillaLootTable();
        if (table == LootTable.EMPTY) return List.of();
        return table.getRandomItems(new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, breaker)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK));
    }

    /**
     * The game's own loot table for the block, which the stand-in keeps in place of the vanilla data pack: its vanilla
     * drop (VANILLA_DROPS, as many as it gives) or else its own item (EMPTY when it has none).
     */
    protected LootTable vanillaLootTable() {
        VanillaDrop vanilla = VANILLA_DROPS.get(BuiltInRegistries.BLOCK.getKey(this).toString());
        Item item = vanilla != null ? BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(vanilla.item())) : asItem();
        if (item == null || item == Items.AIR) return LootTable.EMPTY;
        LootPool.Builder pool = LootPool.lootPool().add(LootItem.lootTableItem(item));
        if (vanilla != null && vanilla.max() > 1) pool.apply(new LootItemFunctions.SetCount(new UniformGenerator(vanilla.min(), vanilla.max()), false));
        return LootTable.lootTable().withPool(pool).build();
    }

    /** A vanilla block's drop where the game's own loot table gives another item than the block (how many, from min to max). */
    private record VanillaDrop(String item, int min, int max) {}

    /** The vanilla loot tables of the blocks the jobs mine, for blocks whose data pack has no table: stone drops cobblestone, ores their raw item or gem. */
    private static final java.util.Map<String, VanillaDrop> VANILLA_DROPS = java.util.Map.ofEntries(
            java.util.Map.entry("minecraft:stone", new VanillaDrop("minecraft:cobblestone", 1, 1)),
            java.util.Map.entry("minecraft:deepslate", new VanillaDrop("minecraft:cobbled_deepslate", 1, 1)),
            java.util.Map.entry("minecraft:coal_ore", new VanillaDrop("minecraft:coal", 1, 1)),
            java.util.Map.entry("minecraft:deepslate_coal_ore", new VanillaDrop("minecraft:coal", 1, 1)),
            java.util.Map.entry("minecraft:iron_ore", new VanillaDrop("minecraft:raw_iron", 1, 1)),
            java.util.Map.entry("minecraft:deepslate_iron_ore", new VanillaDrop("minecraft:raw_iron", 1, 1)),
            java.util.Map.entry("minecraft:copper_ore", new VanillaDrop("minecraft:raw_copper", 2, 5)),
            java.util.Map.entry("minecraft:deepslate_copper_ore", new VanillaDrop("minecraft:raw_copper", 2, 5)),
            java.util.Map.entry("minecraft:gold_ore", new VanillaDrop("minecraft:raw_gold", 1, 1)),
            java.util.Map.entry("minecraft:deepslate_gold_ore", new VanillaDrop("minecraft:raw_gold", 1, 1)),
            java.util.Map.entry("minecraft:redstone_ore", new VanillaDrop("minecraft:redstone", 4, 5)),
            java.util.Map.entry("minecraft:deepslate_redstone_ore", new VanillaDrop("minecraft:redstone", 4, 5)),
            java.util.Map.entry("minecraft:lapis_ore", new VanillaDrop("minecraft:lapis_lazuli", 4, 9)),
            java.util.Map.entry("minecraft:deepslate_lapis_ore", new VanillaDrop("minecraft:lapis_lazuli", 4, 9)),
            java.util.Map.entry("minecraft:diamond_ore", new VanillaDrop("minecraft:diamond", 1, 1)),
            java.util.Map.entry("minecraft:deepslate_diamond_ore", new VanillaDrop("minecraft:diamond", 1, 1)),
            java.util.Map.entry("minecraft:emerald_ore", new VanillaDrop("minecraft:emerald", 1, 1)),
            java.util.Map.entry("minecraft:deepslate_emerald_ore", new VanillaDrop("minecraft:emerald", 1, 1)),
            java.util.Map.entry("minecraft:nether_gold_ore", new VanillaDrop("minecraft:gold_nugget", 2, 6)),
            java.util.Map.entry("minecraft:nether_quartz_ore", new VanillaDrop("minecraft:quartz", 1, 1)));

    /** A block broken by no entity (washed away, blown up, pushed to pieces): its drops fall, then its after-break effects run. */
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        if (!(level instanceof ServerLevel server)) return;
        for (ItemStack stack : getDrops(state, server, pos, blockEntity)) popResource(server, pos, stack);
        state.spawnAfterBreak(server, pos, ItemStack.EMPTY, true);
    }

    /** The drops fall at the position (see {@link #getDrops}), then the block's after-break effects run. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, breaker, tool)) popResource(level, pos, stack);
        state.spawnAfterBreak(server, pos, tool, true);
    }

    /** An entity fell onto the block (Entity.move tells it as the entity lands): the fall hurts it (a fall damage source). */
    public void fallOn(Level level, BlockState state, BlockPos pos, net.minecraft.world.entity.Entity entity, double fallDistance) {
        entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
    }

    /** A player is about to break the block; returns the state the break goes on with. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
        return state;
    }

    /** A player broke the block with the tool: the mined stat counts, the player tires, and the drops fall. */
    public void playerDestroy(ServerLevel level, net.minecraft.server.level.ServerPlayer player, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool) {
        player.awardStat(net.minecraft.stats.Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /**
     * Rolls a loot table for interacting with a block (as harvesting berries) and hands each item to the consumer; where
     * the data has no such table, the block's own game table (see {@link #vanillaLootTable}: a berry bush gives the same
     * berries picked as broken).
     */
    public static boolean dropFromBlockInteractLootTable(ServerLevel level, ResourceKey<LootTable> table, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool, Entity entity, java.util.function.BiConsumer<ServerLevel, ItemStack> consumer) {
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity);
        LootTable loot = level.getServer().reloadableRegistries().getLootTable(table);
        if (loot == LootTable.EMPTY) loot = state.getBlock().vanillaLootTable();
        List<ItemStack> drops = loot.getRandomItems(params.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK));
        for (ItemStack drop : drops) consumer.accept(level, drop);
        return !drops.isEmpty();
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        ResourceKey<Block> id = properties.id();
        if (id == null || properties.hasNoLootTable()) return Optional.empty();
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, id.identifier().withPrefix("blocks/")));
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    @Override
    public String toString() {
        ResourceKey<Block> id = properties.id();
        return "Block{" + (id == null ? "unregistered" : id.identifier()) + "}";
    }
}
