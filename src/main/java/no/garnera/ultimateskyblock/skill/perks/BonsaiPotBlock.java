/*
 * a pot block holding a stump species in WOOD and a growth STAGE. getStateForPlacement refuses a
 * survival player who lacks the bonsai perk or is at their stump cap, sending an overlay message
 * instead. setPlacedBy records the pot in WoodState under its placer. random ticks and bone meal
 * both call grow, which lifts stage 0 to 1 and on a grown pot pushes the harvest into a
 * neighbouring container, then resets to 0.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * bonsai: a stump standing in a pot. it grows on random ticks and bone
 * meal, and when full pushes its harvest into a neighbouring container.
 *
 * a potted stump is tracked in WoodState like a planted one, with the
 * same owner, and placing one counts against the player's stump budget.
 */
public class BonsaiPotBlock extends net.minecraft.world.level.block.Block implements BonemealableBlock {
    /** the species survives potting. */
    public static final EnumProperty<StumpBlock.Wood> WOOD = StumpBlock.WOOD;
    /**
     * grow only ever sets this to 0 (growing) or 1 (grown).
     */
    public static final IntegerProperty STAGE = StumpBlock.STAGE;

    /** the pot's outline. */
    private static final VoxelShape SHAPE =
            box(4, 0, 4, 12, 14, 12);
    /** sides the harvest may be pushed into, in order. */
    private static final Direction[] OUT = {Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST};

    public BonsaiPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(WOOD, StumpBlock.Wood.OAK).setValue(STAGE, 0));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** the budget, at the pot: potting past it is a message, never a silent no-op. */
    @Override @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // only a survival or adventure player on the server is checked; returning null cancels the
        // placement.
        if (context.getLevel() instanceof ServerLevel && context.getPlayer() instanceof ServerPlayer player
                && !player.isCreative()) {
            if (!Perk.BONSAI.has(player)) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.bonsai_no_perk",
                        Perk.BONSAI.displayName()).withStyle(ChatFormatting.GRAY));
                return null;
            }
            // at or above the cap the pot is refused, e.g. with a max of 4 and 4 stumps already
            // counted.
            int max = Coppice.max(player);
            if (WoodState.get(player.level().getServer()).stumps(
                    player.level().getServer(), player.getUUID(), max, Coppice::is) >= max) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.bonsai_max", max)
                        .withStyle(ChatFormatting.GRAY));
                return null;
            }
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // a pot with no recorded spot never harvests, since grow returns when stump() finds none.
        if (level instanceof ServerLevel world && by instanceof ServerPlayer player) {
            WoodState.get(world.getServer()).putStump(new WoodState.Spot(WoodState.dimension(world),
                    pos.immutable(), player.getUUID(), state.getValue(WOOD).getSerializedName()));
        }
    }

    /** grows on one random tick in seven. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // a one-in-seven chance on each random tick.
        if (random.nextInt(7) == 0) grow(level, pos, state);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // bone meal is accepted at any stage; on a grown pot it triggers a harvest attempt.
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state,
            BonemealSource source) {
        // a 45% chance per use.
        return random.nextFloat() < 0.45F;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state,
            BonemealSource source) {
        grow(level, pos, state);
    }

    /** stage 0 grows to 1; a grown pot empties into the first neighbouring container with room. */
    public static void grow(ServerLevel level, BlockPos pos, BlockState state) {
        // the first step needs no owner or perk check.
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.setValue(STAGE, 1), Block.UPDATE_CLIENTS);
            return;
        }
        WoodState.Spot spot = WoodState.get(level.getServer()).stump(level, pos);
        // if the owner no longer has bonsai, a grown pot stays at stage 1.
        if (spot == null || !PerkChoices.has(level.getServer(), spot.owner(), Perk.BONSAI)) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        // honed bonsai switches to the deep-pot log and stick amounts.
        boolean deep = WoodcuttingPerks.honed(level.getServer(), spot.owner(), Perk.BONSAI);
        StumpBlock.Wood wood = state.getValue(WOOD);
        int logs = deep ? cfg.deepPotLogs : cfg.bonsaiLogs;
        List<ItemStack> items = harvest(wood, logs, deep ? cfg.deepPotSticks : cfg.bonsaiSticks);
        for (Direction side : OUT) {
            BlockPos at = pos.relative(side);
            Container container = HopperBlockEntity.getContainerAt(level, at);
            // fits is checked for the whole harvest first, so it goes into one container or none;
            // items enter through the face touching the pot, e.g. a container below takes them
            // through its top.
            if (container == null || !Coppice.fits(container, items, side.getOpposite())) continue;
            for (ItemStack stack : items) HopperBlockEntity.addItem(null, container, stack, side.getOpposite());
            container.setChanged();
            // the reset happens only after a successful push; with no room anywhere the pot stays
            // grown and tries again on the next random tick or bone meal.
            level.setBlock(pos, state.setValue(STAGE, 0), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 0.5F, 1.4F);
            Signals.emit(level, pos, Signals.Tier.NOTABLE, Signals.cue("bonsai.harvest"));
            // credits coppice with the number of logs harvested.
            WoodcuttingPerks.deed(level.getServer(), spot.owner(), Perk.COPPICE, 0, logs);
            return;
        }
    }

    /** the pot's take: logs of the species, plus sticks, or a single wart block for fungus. */
    static List<ItemStack> harvest(StumpBlock.Wood wood, int logs, int sticks) {
        List<ItemStack> items = new ArrayList<>();
        // a count of zero or less adds no stack.
        if (logs > 0) items.add(new ItemStack(wood.log().asItem(), logs));
        // fungus species give one wart block whatever the stick count: crimson gives nether wart
        // block, any other gives warped.
        if (sticks > 0) items.add(wood.fungus()
                ? new ItemStack(wood == StumpBlock.Wood.CRIMSON
                ? Items.NETHER_WART_BLOCK : Items.WARPED_WART_BLOCK, 1)
                : new ItemStack(Items.STICK, sticks));
        return items;
    }

    /** the potting itself: stump to pot, growth reset, species carried. */
    static void pot(ServerLevel level, BlockPos pos, BlockState stump) {
        // STAGE comes from the default state, so the pot starts at 0, and WoodState is not touched
        // here.
        level.setBlock(pos, ModBlocks.BONSAI_POT.defaultBlockState()
                .setValue(WOOD, stump.getValue(StumpBlock.WOOD)), Block.UPDATE_ALL);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WOOD, STAGE);
    }
}
