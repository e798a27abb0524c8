// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock: used, a lever turns on or off; while on it
// powers the blocks beside it (Level.hasNeighborSignal).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Unlike the game's lever, this stub has no face or facing property and overrides no signal method
 * or click sound.
 */
public class LeverBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) level.setBlock(pos, state.cycle(POWERED), Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }
}
