// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: written from the mod's calls only; a book of the
// lectern_books tag is put on it, and a lectern holding a book, used, opens the book's menu (LecternMenu).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LecternBlock extends BaseEntityBlock {
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(HAS_BOOK, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This stub has no POWERED property, unlike Minecraft's lectern, which sends a redstone
        // pulse as pages turn.
        builder.add(FACING, HAS_BOOK);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }

    /** A book of the lectern_books tag in hand is put on a lectern that holds none. */
    @Override
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state,
            net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (state.getValue(HAS_BOOK) || !stack.is(net.minecraft.tags.ItemTags.LECTERN_BOOKS)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            // This takes the book from a creative player too, unlike Minecraft, which leaves it in
            // hand.
            lectern.setBook(stack.split(1));
            level.setBlock(pos, state.setValue(HAS_BOOK, true), 3);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** A lectern holding a book opens its menu, where the book is read. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (!state.getValue(HAS_BOOK)) return net.minecraft.world.InteractionResult.CONSUME;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) player.openMenu(lectern);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
