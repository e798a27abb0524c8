// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: a piston. Powered, it pushes the
// line of blocks in front of it one block on (moveBlocks, up to 12; blocks that break when pushed break) and puts its
// head out; unpowered, it takes the head back, and a sticky piston pulls the block in front of the head back with it.
// Blocks move at once (no moving-piston animation).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;

    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = sticky;
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(this)) checkIfExtend(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        checkIfExtend(level, pos, state);
    }

    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;
        Direction facing = state.getValue(FACING);
        // Reads power from every side through hasNeighborSignal; Minecraft's piston ignores power
        // on the side it faces and also counts power reaching the block above it.
        boolean signal = level.hasNeighborSignal(pos);
        if (signal && !state.getValue(EXTENDED)) {
            if (moveBlocks(level, pos, facing, true)) {
                level.setBlock(pos, state.setValue(EXTENDED, true), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
                // The head goes in with its default state, neither turned to the piston's facing
                // nor marked sticky, as Minecraft's head is.
                level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState(), Block.UPDATE_ALL);
            }
        } else if (!signal && state.getValue(EXTENDED)) {
            level.setBlock(pos, state.setValue(EXTENDED, false), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
            if (level.getBlockState(pos.relative(facing)).is(Blocks.PISTON_HEAD)) {
                level.setBlock(pos.relative(facing), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (isSticky) moveBlocks(level, pos, facing, false);
        }
    }

    /** Moves the blocks the resolver finds one block on (extending: the way the piston faces; else back toward it). */
    private boolean moveBlocks(Level level, BlockPos pos, Direction facing, boolean extending) {
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, facing, extending);
        if (!resolver.resolve()) return false;
        List<BlockPos> toPush = resolver.getToPush();
        Direction move = extending ? facing : facing.getOpposite();
        for (BlockPos broken : resolver.getToDestroy()) {
            BlockState state = level.getBlockState(broken);
            Block.dropResources(state, level, broken, level.getBlockEntity(broken));
            level.setBlock(broken, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        List<BlockState> states = new ArrayList<>();
        for (BlockPos at : toPush) states.add(level.getBlockState(at));
        for (BlockPos at : toPush) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        // Only blocks move; entities in the way or on top stay put, whereas Minecraft's piston
        // shoves and carries them.
        for (int i = 0; i < toPush.size(); i++) {
            level.setBlock(toPush.get(i).relative(move), states.get(i), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        }
        for (BlockPos at : toPush) {
            if (level.getBlockState(at).isAir()) level.updateNeighborsAt(at, Blocks.AIR);
        }
        return true;
    }
}
