// Stand-in for Minecraft's net.minecraft.world.level.block.ShulkerBoxBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class ShulkerBoxBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = BlockStateProperties.FACING;

    public ShulkerBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Used with an empty hand, the box opens its menu on the server when its lid has room (canOpen). */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level instanceof net.minecraft.server.level.ServerLevel && level.getBlockEntity(pos) instanceof ShulkerBoxBlockEntity box
                && canOpen(state, level, pos, box)) {
            player.openMenu(box);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The lid opens toward the box's facing: the block there must let it (no collision). */
    private static boolean canOpen(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, ShulkerBoxBlockEntity box) {
        BlockPos lid = pos.relative(state.getValue(FACING));
        // The game checks the lid's opening space for blocks and entities; this stub checks only
        // the front block's shape.
        return level.getBlockState(lid).getCollisionShape(level, lid).isEmpty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShulkerBoxBlockEntity(pos, state);
    }
}
