package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A trophy plinth, plain or gilded. A trophy or a mob head used on it is mounted there
 * ({@link Plinths#mount}); an empty hand takes the mounted trophy back. The trophy is held by
 * {@link TrophyPlinthBlockEntity} and drawn facing out of the plinth's FACING.
 */
public class TrophyPlinthBlock extends BaseEntityBlock {
    public static final MapCodec<TrophyPlinthBlock> CODEC = simpleCodec(TrophyPlinthBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TrophyPlinthBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<TrophyPlinthBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrophyPlinthBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything that wears no mob kind falls through to the empty-hand use.
        if (Trophy.kindOf(stack) == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (player instanceof ServerPlayer who && !who.isSpectator()
                && level.getBlockEntity(pos) instanceof TrophyPlinthBlockEntity plinth) {
            Plinths.mount(who, plinth, stack);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server acts, and only on a plinth that holds a trophy.
        if (player instanceof ServerPlayer who && !who.isSpectator()
                && level.getBlockEntity(pos) instanceof TrophyPlinthBlockEntity plinth && !plinth.trophy().isEmpty()) {
            Plinths.takeBack(who, plinth);
        }
        return InteractionResult.SUCCESS;
    }
}
