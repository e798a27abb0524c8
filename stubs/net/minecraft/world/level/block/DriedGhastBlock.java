// Stand-in for Minecraft's net.minecraft.world.level.block.DriedGhastBlock: the dried ghast. Placed in water it is
// waterlogged and hydrates a level each 5000 ticks; past its third level it becomes a ghastling (a baby happy ghast),
// leaving the water. Out of water it dries again, a level each 5000 ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;

public class DriedGhastBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty HYDRATION_LEVEL = IntegerProperty.create("hydration", 0, 3);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final int MAX_HYDRATION_LEVEL = 3;
    public static final int HYDRATION_TICK_DELAY = 5000;

    public DriedGhastBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HYDRATION_LEVEL, 0).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HYDRATION_LEVEL, WATERLOGGED);
    }

    /** Facing the player, and waterlogged when placed into a water source. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        var fluid = context.getLevel().getFluidState(context.getClickedPos());
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WATERLOGGED, fluid.is(Fluids.WATER) && fluid.isSource());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!level.isClientSide() && (state.getValue(WATERLOGGED) || state.getValue(HYDRATION_LEVEL) > 0)
                && !level.hasScheduledTick(pos, this)) {
            level.scheduleTick(pos, this, HYDRATION_TICK_DELAY);
        }
    }

    /** A level wetter in water (a ghastling once past the last), or a level drier out of it. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int hydration = state.getValue(HYDRATION_LEVEL);
        if (state.getValue(WATERLOGGED)) {
            if (hydration < MAX_HYDRATION_LEVEL) {
                level.setBlock(pos, state.setValue(HYDRATION_LEVEL, hydration + 1), Block.UPDATE_CLIENTS);
                level.scheduleTick(pos, this, HYDRATION_TICK_DELAY);
            } else {
                spawnGhastling(level, pos, state);
            }
        } else if (hydration > 0) {
            level.setBlock(pos, state.setValue(HYDRATION_LEVEL, hydration - 1), Block.UPDATE_CLIENTS);
            if (hydration > 1) level.scheduleTick(pos, this, HYDRATION_TICK_DELAY);
        }
    }

    /**
     * Unlike the game's dried ghast, this stub plays no sound when the ghastling appears.
     */
    private static void spawnGhastling(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
        if (!(EntityTypes.HAPPY_GHAST.create(level, EntitySpawnReason.BREEDING) instanceof HappyGhast ghastling)) return;
        ghastling.setAge(HappyGhast.BABY_START_AGE);
        ghastling.setPersistenceRequired();
        ghastling.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state.getValue(FACING).toYRot(), 0.0F);
        level.addFreshEntity(ghastling);
    }
}
