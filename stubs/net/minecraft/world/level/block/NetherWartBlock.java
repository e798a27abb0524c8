// Stand-in for Minecraft's net.minecraft.world.level.block.NetherWartBlock: written from the mod's calls only; with the game's loot.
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
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * The game's constructor registers age 0 as the default state; this stub's constructor registers
 * no default state.
 */
public class NetherWartBlock extends Block {
    public static final int MAX_AGE = 3;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The game's nether wart loot: one wart, two to four once ripe (age 3). */
    @Override
    protected LootTable vanillaLootTable() {
        LootItemCondition ripe = new LootItemConditions.BlockStateProperty(BuiltInRegistries.BLOCK.getKey(this), Map.of("age", String.valueOf(MAX_AGE)));
        // Unlike the game's table, the ripe pool gets no Fortune bonus, so two to four is its
        // whole range.
        return LootTable.lootTable()
                .withPool(LootPool.lootPool().when(Holder.direct(new LootItemConditions.Inverted(ripe))).add(LootItem.lootTableItem(asItem())))
                .withPool(LootPool.lootPool().when(Holder.direct(ripe)).add(LootItem.lootTableItem(asItem()))
                        .apply(new LootItemFunctions.SetCount(new UniformGenerator(2, 4), false)))
                .apply(new LootItemFunctions.ExplosionDecay())
                .build();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** One random tick in ten grows the wart one age. */
    @Override
    protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
        int age = state.getValue(AGE);
        if (age < MAX_AGE && random.nextInt(10) == 0) level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_CLIENTS);
    }

    /** Nether wart stands on soul sand. */
    @Override
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.SOUL_SAND);
    }
}
