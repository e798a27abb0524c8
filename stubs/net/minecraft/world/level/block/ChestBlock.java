// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: its states and container; using it opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ChestBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** Using it opens its container's menu (on the server). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike the game, which opens nothing while the chest is blocked by a solid block or a
        // sitting cat above it, this stub opens the menu whenever the block entity is a menu
        // provider.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof net.minecraft.world.MenuProvider menu) player.openMenu(menu);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The direction from this half of a double chest to the other (the facing turned by the half). */
    public static net.minecraft.core.Direction getConnectedDirection(BlockState state) {
        net.minecraft.core.Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's inventory: both halves together for a double chest. */
    public static net.minecraft.world.Container getContainer(ChestBlock block, BlockState state, net.minecraft.world.level.Level level,
            BlockPos pos, boolean ignoreBlocked) {
        // This stub never reads the ignoreBlocked argument; the game returns null for a blocked
        // chest unless ignoreBlocked is true.
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return chest;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (!other.is(block) || other.getValue(TYPE) == ChestType.SINGLE
                || !(level.getBlockEntity(otherPos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity second)) {
            return chest;
        }
        return state.getValue(TYPE) == ChestType.RIGHT ? new net.minecraft.world.CompoundContainer(chest, second)
                : new net.minecraft.world.CompoundContainer(second, chest);
    }
}
