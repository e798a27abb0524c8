// Stand-in for Minecraft's net.minecraft.world.level.block.CreakingHeartBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CreakingHeartBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final EnumProperty<CreakingHeartState> STATE = BlockStateProperties.CREAKING_HEART_STATE;
    public static final BooleanProperty NATURAL = BlockStateProperties.NATURAL;

    public CreakingHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only NATURAL gets a default here; the game's creaking heart also sets AXIS to Y and
        // STATE to uprooted.
        registerDefaultState(stateDefinition.any().setValue(NATURAL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, STATE, NATURAL);
    }

    /** No block entity is kept for this block by the stand-in. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }
}
