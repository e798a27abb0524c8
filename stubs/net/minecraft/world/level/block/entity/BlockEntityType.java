// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: makes a block entity for its blocks; the vanilla types are registered here.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each constant registers a type under the default namespace with a factory and the set of blocks
 * it may sit on; create calls the factory and isValid looks up the state's block in that set.
 */
public class BlockEntityType<T extends BlockEntity> {
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, Blocks.CHEST, Blocks.COPPER_CHEST);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", BarrelBlockEntity::new, Blocks.BARREL);
    /**
     * No blocks are given here, so isValid is false for every state, unlike Minecraft, which lists
     * the shulker boxes; banner, beehive, ender chest and sculk sensor are likewise registered
     * bare.
     */
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = register("shulker_box", ShulkerBoxBlockEntity::new);
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER = register("crafter", CrafterBlockEntity::new, Blocks.CRAFTER);
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", HopperBlockEntity::new, Blocks.HOPPER);
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", FurnaceBlockEntity::new, Blocks.FURNACE);
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = register("smoker", SmokerBlockEntity::new, Blocks.SMOKER);
    public static final BlockEntityType<BannerBlockEntity> BANNER = register("banner", BannerBlockEntity::new);
    public static final BlockEntityType<BeaconBlockEntity> BEACON = register("beacon", BeaconBlockEntity::new, Blocks.BEACON);
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = register("beehive", BeehiveBlockEntity::new);
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK = register("brushable_block", BrushableBlockEntity::new,
            Blocks.SUSPICIOUS_SAND, Blocks.SUSPICIOUS_GRAVEL);
    public static final BlockEntityType<BellBlockEntity> BELL = register("bell", BellBlockEntity::new, Blocks.BELL);
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = register("campfire", CampfireBlockEntity::new, Blocks.CAMPFIRE);
    public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT = register("decorated_pot", DecoratedPotBlockEntity::new, Blocks.DECORATED_POT);
    public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = register("ender_chest", EnderChestBlockEntity::new);
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern", LecternBlockEntity::new, Blocks.LECTERN);
    public static final BlockEntityType<SculkCatalystBlockEntity> SCULK_CATALYST = register("sculk_catalyst", SculkCatalystBlockEntity::new, Blocks.SCULK_CATALYST);
    public static final BlockEntityType<SculkSensorBlockEntity> SCULK_SENSOR = register("sculk_sensor", SculkSensorBlockEntity::new);
    public static final BlockEntityType<ShelfBlockEntity> SHELF = register("shelf", ShelfBlockEntity::new, Blocks.OAK_SHELF);
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", SpawnerBlockEntity::new, Blocks.SPAWNER);
    public static final BlockEntityType<TrialSpawnerBlockEntity> TRIAL_SPAWNER = register("trial_spawner", TrialSpawnerBlockEntity::new, Blocks.TRIAL_SPAWNER);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<? extends T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new BlockEntityType<>(factory, Set.of(blocks)));
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }
}
