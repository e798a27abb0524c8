// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** On the server the furnace's block entity ticks (AbstractFurnaceBlockEntity.serverTick). */
    @Override
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        // The type argument is ignored and each tick tests the block entity instead; the game
        // gives a ticker only for the furnace's own block entity type.
        return level instanceof net.minecraft.server.level.ServerLevel ? (l, pos, s, be) -> {
            if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity furnace) {
                net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.serverTick((net.minecraft.server.level.ServerLevel) l, pos, s, furnace);
            }
        } : null;
    }

    public AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }
}
