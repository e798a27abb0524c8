// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: written from the mod's calls only; with the game's
// crop loot (wheat, carrots, potatoes and beetroots are all this class here).
package net.minecraft.world.level.block;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;

public class CropBlock extends Block implements BonemealableBlock {
    public static final int MAX_AGE = 7;
    /**
     * Every crop here ages 0 to 7; the game's beetroots are a BeetrootBlock with ages 0 to 3.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        level.setBlock(pos, getStateForAge(Math.min(getMaxAge(), getAge(state) + 2 + random.nextInt(4))), Block.UPDATE_CLIENTS);
    }

    /** A crop stands on farmland, lit enough. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return hasSufficientLight(level, pos) && level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    protected static boolean hasSufficientLight(LevelReader level, BlockPos pos) {
        return level.getRawBrightness(pos, 0) >= 8;
    }

    /** In light of 9 or more a crop not yet ripe grows one age, at odds its soil gives (on farmland 1 in 13). */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getRawBrightness(pos, 0) < 9 || isMaxAge(state)) return;
        // The speed here is fixed; the game's speed counts wet or dry farmland around and like
        // crops nearby, so its odds differ.
        float speed = level.getBlockState(pos.below()).is(Blocks.FARMLAND) ? 2.0F : 1.0F;
        if (random.nextInt((int) (25.0F / speed) + 1) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), Block.UPDATE_CLIENTS);
    }

    /**
     * The game's crop loot: unripe, one seed (the crop's item: wheat or beetroot seeds, a carrot, a potato); ripe, the
     * produce (wheat, a beetroot, or one more of the seed for carrots and potatoes) and a seed with one more for each
     * of three tries (and one a level of Fortune) passing at 4 in 7; a ripe potato crop, 2 in 100, a poisonous potato.
     */
    @Override
    protected LootTable vanillaLootTable() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        Item seed = asItem();
        Item produce = this == Blocks.WHEAT ? Items.WHEAT : this == Blocks.BEETROOTS ? Items.BEETROOT : seed;
        Holder<LootItemCondition> ripe = Holder.direct(new LootItemConditions.BlockStateProperty(id,
                Map.of(getAgeProperty().getName(), String.valueOf(getMaxAge()))));
        LootTable.Builder table = LootTable.lootTable()
                .withPool(LootPool.lootPool().when(Holder.direct(new LootItemConditions.Inverted(ripe.value()))).add(LootItem.lootTableItem(seed)))
                .withPool(LootPool.lootPool().when(ripe).add(LootItem.lootTableItem(produce)))
                .withPool(LootPool.lootPool().when(ripe).add(LootItem.lootTableItem(seed)).apply(new LootItemFunctions.ApplyBonusCount(
                        Identifier.withDefaultNamespace("fortune"), Identifier.withDefaultNamespace("binomial_with_bonus_count"),
                        new LootItemFunctions.ApplyBonusCount.Binomial(3, 0.5714286F))));
        if (this == Blocks.POTATOES) {
            table.withPool(LootPool.lootPool().when(ripe).when(Holder.direct(new LootItemConditions.RandomChance(0.02F)))
                    .add(LootItem.lootTableItem(Items.POISONOUS_POTATO)));
        }
        return table.apply(new LootItemFunctions.ExplosionDecay()).build();
    }

    /** A crop that can no longer stand (its farmland gone, too dark) breaks and drops. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (!canSurvive(state, level, pos)) level.destroyBlock(pos, true);
    }
}
