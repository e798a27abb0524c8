// Stand-in for Minecraft's net.minecraft.world.level.block.AttachedStemBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class AttachedStemBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The game's constructor also takes stem, fruit and seed keys; this stub takes only settings.
     */
    public AttachedStemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
