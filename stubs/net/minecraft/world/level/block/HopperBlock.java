// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock: a vanilla block whose block entity is a HopperBlockEntity; it ticks, redstone disables it, and used it opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's hopper, there is no entityInside here, so item entities above it are never
 * taken in.
 */
public class HopperBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction> FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING_HOPPER;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty ENABLED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.ENABLED;

    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(ENABLED, true));
    }

    /** Placed against a block's side, the hopper faces into it; against a top or bottom, it faces down. */
    @Override
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.core.Direction face = context.getClickedFace().getOpposite();
        return defaultBlockState().setValue(FACING, face.getAxis() == net.minecraft.core.Direction.Axis.Y ? net.minecraft.core.Direction.DOWN : face);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HopperBlockEntity(pos, state);
    }

    /** Used, the hopper opens its menu (HopperMenu). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof HopperBlockEntity hopper) player.openMenu(hopper);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A powered hopper is disabled: ENABLED follows the redstone signal around it, on placing and on each change. */
    @Override
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock())) checkPoweredState(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        checkPoweredState(level, pos, state);
    }

    private static void checkPoweredState(net.minecraft.world.level.Level level, BlockPos pos, BlockState state) {
        boolean enabled = !level.hasNeighborSignal(pos);
        if (enabled != state.getValue(ENABLED)) level.setBlock(pos, state.setValue(ENABLED, enabled), Block.UPDATE_CLIENTS);
    }

    /** On the server the hopper's block entity ticks (HopperBlockEntity.pushItemsTick). */
    @Override
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, net.minecraft.world.level.block.entity.BlockEntityType.HOPPER,
                HopperBlockEntity::pushItemsTick);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ENABLED);
    }
}
