/*
 * A trophy block that keeps one horizontal FACING value per state. It starts NORTH and is set at
 * placement to face the placer. Structure rotation and mirroring turn that value, while the
 * outline box stays the same for every facing.
 */
package no.garnera.ultimateskyblock.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Old Hungry's Jaw, the keepsake of the {@link Legend#OLD_HUNGRY} legend: a trophy that stands
 * facing whoever placed it.
 */
public class JawBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * In sixteenths of a block, this is a centred 12 by 12 footprint, 12 tall, so it is the same
     * whatever way the jaw faces.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

    public JawBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition is built in the Block constructor, so the default can only be set
        // after super; NORTH holds only until placement picks a facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * For example, a player looking north gets a jaw facing SOUTH.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The open side faces back toward the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // CLOCKWISE_90 turns a NORTH jaw to EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation for the current facing: FRONT_BACK turns an EAST jaw 180
        // degrees to WEST but leaves a NORTH jaw as it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
