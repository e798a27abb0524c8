// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalFrameBlock: the end portal frame of a stronghold's
// portal room; it faces the portal it borders and may hold an eye of ender (EnderEyeItem fills it).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class EndPortalFrameBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty HAS_EYE = BooleanProperty.create("eye");

    public EndPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HAS_EYE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HAS_EYE);
    }
}
