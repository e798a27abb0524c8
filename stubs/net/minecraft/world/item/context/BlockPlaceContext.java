// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where and how a block is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }

    public Direction getNearestLookingDirection() {
        return getPlayer() == null ? Direction.DOWN : Direction.getApproximateNearest(getPlayer().getLookAngle());
    }

    /**
     * Sorts only by how closely each direction lies along the look vector; the game's version,
     * when the clicked block is not replaced, also moves the clicked face's opposite to the front.
     */
    public Direction[] getNearestLookingDirections() {
        if (getPlayer() == null) return Direction.values();
        Vec3 look = getPlayer().getLookAngle();
        Direction[] out = Direction.values();
        java.util.Arrays.sort(out, java.util.Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return out;
    }
}
