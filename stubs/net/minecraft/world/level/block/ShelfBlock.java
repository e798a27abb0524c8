// Stand-in for Minecraft's net.minecraft.world.level.block.ShelfBlock: a block facing a way whose block entity, a
// ShelfBlockEntity, holds three stacks side by side on its front; an item used on one of them is swapped with it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ShelfBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShelfBlockEntity(pos, state);
    }

    /**
     * Used on its front with the main hand, the held stack and the stack in the slot under the hit (left, middle or
     * right as seen from the front) change places: an item is put on the shelf, and an empty hand takes one back.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !(level.getBlockEntity(pos) instanceof ShelfBlockEntity shelf)) return InteractionResult.PASS;
        int slot = hitSlot(hit, state.getValue(FACING));
        if (slot < 0 || stack.isEmpty() && shelf.getItems().get(slot).isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            Inventory inventory = player.getInventory();
            ItemStack taken = shelf.getItems().set(slot, stack);
            inventory.setItem(inventory.getSelectedSlot(), taken);
            shelf.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }

    /** The slot (0 to 2, left to right as seen from the front) the hit on the front face is over; -1 off the front. */
    private static int hitSlot(BlockHitResult hit, Direction facing) {
        if (hit.getDirection() != facing) return -1;
        Vec3 at = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        double across = switch (facing) {
            case NORTH -> 1.0 - at.x;
            case SOUTH -> at.x;
            case WEST -> at.z;
            default -> 1.0 - at.z;
        };
        return Math.min(2, Math.max(0, (int) Math.floor(across * 3.0)));
    }
}
