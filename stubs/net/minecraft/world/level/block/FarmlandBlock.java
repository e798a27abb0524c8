// Stand-in for Minecraft's net.minecraft.world.level.block.FarmlandBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FarmlandBlock extends Block {
    public static final int MAX_MOISTURE = 7;
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmlandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOISTURE);
    }
}
