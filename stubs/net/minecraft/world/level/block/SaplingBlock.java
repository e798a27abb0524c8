// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    protected final net.minecraft.world.level.block.grower.TreeGrower treeGrower;

    public SaplingBlock(net.minecraft.world.level.block.grower.TreeGrower treeGrower, BlockBehaviour.Properties properties) {
        super(properties);
        this.treeGrower = treeGrower;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }
}
