// Stand-in for Minecraft's net.minecraft.world.level.block.CocoaBlock: written from the mod's calls only; with the game's loot.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;
import net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game's pod, it needs no jungle log behind it and never breaks off.
 */
public class CocoaBlock extends HorizontalDirectionalBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_2;

    public CocoaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The game's cocoa loot: one bean, three once the pod is ripe (age 2). */
    @Override
    protected LootTable vanillaLootTable() {
        LootItemCondition ripe = new LootItemConditions.BlockStateProperty(BuiltInRegistries.BLOCK.getKey(this), Map.of("age", "2"));
        return LootTable.lootTable()
                .withPool(LootPool.lootPool().when(Holder.direct(new LootItemConditions.Inverted(ripe))).add(LootItem.lootTableItem(asItem())))
                .withPool(LootPool.lootPool().when(Holder.direct(ripe)).add(LootItem.lootTableItem(asItem()))
                        .apply(new LootItemFunctions.SetCount(new ConstantValue(3), false)))
                .apply(new LootItemFunctions.ExplosionDecay())
                .build();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, AGE);
    }

    /** One random tick in five grows the pod one age. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextInt(5) == 0 && state.getValue(AGE) < 2) level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return state.getValue(AGE) < 2;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
    }
}
