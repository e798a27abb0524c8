package no.garnera.ultimateskyblock.auto;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

import org.jspecify.annotations.Nullable;

/**
 * The copper hopper: placed, powered and shaped like a vanilla hopper, but its block entity
 * ({@link CopperHopperBlockEntity}) only moves the kinds its slots already hold. ENABLED is off
 * while the block receives a redstone signal.
 */
public class CopperHopperBlock extends BaseEntityBlock {

	public static final MapCodec<CopperHopperBlock> CODEC = simpleCodec(CopperHopperBlock::new);
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING_HOPPER;
	public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;

	public CopperHopperBlock(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.DOWN)
			.setValue(ENABLED, true));
	}

	@Override
	protected MapCodec<CopperHopperBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ENABLED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// As a vanilla hopper: it points into the block it was placed against, or down when placed
		// on a top or bottom face.
		Direction facing = context.getClickedFace().getOpposite();
		return defaultBlockState()
			.setValue(FACING, facing.getAxis() == Direction.Axis.Y ? Direction.DOWN : facing)
			.setValue(ENABLED, true);
	}

	/** The vanilla hopper's shape for the same facing. */
	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, state.getValue(FACING))
			.getShape(level, pos, context);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation the mirror gives for the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new CopperHopperBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
			BlockState state, BlockEntityType<T> type) {
		// Ticking runs only on the server; the block entity spends its cooldown in due and works
		// only when that says so.
		return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.COPPER_HOPPER,
			(tickLevel, pos, tickState, hopper) -> {
				if (hopper.due(tickLevel, tickState)) hopper.work(tickLevel, pos, tickState);
			});
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		if (!oldState.is(state.getBlock())) {
			checkPoweredState(level, pos, state);
		}
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
			@Nullable Orientation orientation, boolean movedByPiston) {
		checkPoweredState(level, pos, state);
		// A sleep rests on the block above (full, no container); any change beside the hopper wakes it to look again.
		if (level.getBlockEntity(pos) instanceof CopperHopperBlockEntity hopper) hopper.wake();
	}

	/** A powered hopper is disabled; the change also wakes a sleeping one. */
	private static void checkPoweredState(Level level, BlockPos pos, BlockState state) {
		boolean enabled = !level.hasNeighborSignal(pos);
		if (enabled != state.getValue(ENABLED)) {
			level.setBlock(pos, state.setValue(ENABLED, enabled), Block.UPDATE_CLIENTS);
			if (level.getBlockEntity(pos) instanceof CopperHopperBlockEntity hopper) hopper.wake();
		}
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof CopperHopperBlockEntity hopper) {
			player.openMenu(hopper);
		}
		// The client also reports success, so the hand swings while the server opens the menu.
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
			InsideBlockEffectApplier effects, boolean pastEdges) {
		// Only item entities are pulled in, and only by the server.
		if (!level.isClientSide() && entity instanceof ItemEntity item
				&& level.getBlockEntity(pos) instanceof CopperHopperBlockEntity hopper) {
			CopperHopperBlockEntity.entityInside(state, hopper, item, pos);
		}
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		// The block entity drops its contents; neighbours such as comparators are updated here.
		Containers.updateNeighboursAfterDestroy(state, level, pos);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		// The redstone signal follows how full the slots are, as for vanilla containers.
		return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
	}
}
