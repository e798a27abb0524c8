// Stand-in for Minecraft's net.minecraft.world.level.block.SweetBerryBushBlock: a bush that ages on random ticks (0 to 3);
// used from age 2 it gives its berries by the harvest table and goes back to age 1; with the game's loot.
package net.minecraft.world.level.block;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SweetBerryBushBlock extends Block implements BonemealableBlock {
    public static final int MAX_AGE = 3;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public SweetBerryBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The game's berry bush loot, broken or picked: nothing below age 2, one or two berries at age 2, two or three at age 3. */
    @Override
    protected LootTable vanillaLootTable() {
        return LootTable.lootTable()
                .withPool(berries(2, 1, 2))
                .withPool(berries(MAX_AGE, 2, 3))
                .apply(new LootItemFunctions.ExplosionDecay())
                .build();
    }

    private LootPool.Builder berries(int age, int min, int max) {
        return LootPool.lootPool()
                .when(Holder.direct(new LootItemConditions.BlockStateProperty(BuiltInRegistries.BLOCK.getKey(this), Map.of("age", String.valueOf(age)))))
                .add(LootItem.lootTableItem(asItem()))
                .apply(new LootItemFunctions.SetCount(new UniformGenerator(min, max), false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return state.getValue(AGE) < MAX_AGE;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        level.setBlock(pos, state.setValue(AGE, Math.min(MAX_AGE, state.getValue(AGE) + 1)), Block.UPDATE_CLIENTS);
    }

    /** In light of 9 or more a bush not yet ripe grows one age, at 1 in 5. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(AGE) < MAX_AGE && random.nextInt(5) == 0 && level.getRawBrightness(pos.above(), 0) >= 9) {
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
        }
    }

    /** A bush of age 2 or 3 used gives the berries of the harvest table (falling by it) and goes back to age 1. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (state.getValue(AGE) < 2) return net.minecraft.world.InteractionResult.PASS;
        if (level instanceof ServerLevel server) {
            Block.dropFromBlockInteractLootTable(server, net.minecraft.world.level.storage.loot.BuiltInLootTables.HARVEST_SWEET_BERRY_BUSH,
                    pos, state, null, player.getMainHandItem(), player, (l, stack) -> Block.popResource(l, pos, stack));
            level.setBlock(pos, state.setValue(AGE, 1), Block.UPDATE_CLIENTS);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A berry bush stands on the dirt family or farmland. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // Unlike the game, which accepts the whole dirt block tag plus farmland, this stub lists
        // six blocks, so podzol, coarse dirt and mud give false.
        return below.is(Blocks.DIRT) || below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.FARMLAND)
                || below.is(Blocks.MOSS_BLOCK) || below.is(Blocks.PALE_MOSS_BLOCK) || below.is(Blocks.MUDDY_MANGROVE_ROOTS);
    }
}
