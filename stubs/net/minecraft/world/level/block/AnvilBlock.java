// Stand-in for Minecraft's net.minecraft.world.level.block.AnvilBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class AnvilBlock extends FallingBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;

    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** A falling anvil lands with its clang. */
    @Override
    public void onLand(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state, BlockState replaced,
            net.minecraft.world.entity.item.FallingBlockEntity falling) {
        // The clang plays even for a silent falling anvil; the game skips the sound then.
        level.levelEvent(1031, pos, 0);
    }

    /** Used, it opens the anvil's menu. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike the game, using the anvil here awards no interaction stat.
        if (!level.isClientSide()) player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, p) -> new net.minecraft.world.inventory.AnvilMenu(
                id, inventory, net.minecraft.world.inventory.ContainerLevelAccess.create(level, pos)), net.minecraft.network.chat.Component.translatable("container.repair")));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The anvil one stage more damaged, or null when it was already damaged twice. */
    public static BlockState damage(BlockState state) {
        if (state.is(Blocks.ANVIL)) return Blocks.CHIPPED_ANVIL.defaultBlockState().setValue(FACING, state.getValue(FACING));
        if (state.is(Blocks.CHIPPED_ANVIL)) return Blocks.DAMAGED_ANVIL.defaultBlockState().setValue(FACING, state.getValue(FACING));
        return null;
    }
}
