// Stand-in for Minecraft's net.minecraft.world.item.BrushItem: a brush; used on a block, it is held to brush the block
// the player looks at: every tenth tick of the use a stroke goes to a suspicious block (BrushableBlockEntity), and the
// brush wears by one when the block is brushed clean. Looking away from every block ends the use.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BrushItem extends Item {
    private static final int USE_DURATION = 200;
    private static final int ANIMATION_DURATION = 10;

    public BrushItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null && calculateHitResult(player).getType() == HitResult.Type.BLOCK) player.startUsingItem(context.getHand());
        return InteractionResult.CONSUME;
    }

    /**
     * getUseAnimation is left as NONE here, unlike Minecraft's BRUSH.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return USE_DURATION;
    }

    /** Each tick of the use: a stroke on the looked-at block every tenth tick; looking at no block lets go. */
    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
        if (remainingUseDuration < 0 || !(user instanceof Player player)
                || !(calculateHitResult(player) instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            user.releaseUsingItem();
            return;
        }
        int elapsed = getUseDuration(stack, user) - remainingUseDuration + 1;
        if (elapsed % ANIMATION_DURATION != ANIMATION_DURATION / 2) return;
        // Unlike Minecraft, a stroke here plays no brushing sound and makes no dust particles.
        if (level instanceof ServerLevel server && level.getBlockEntity(hit.getBlockPos()) instanceof BrushableBlockEntity brushable
                && brushable.brush(level.getGameTime(), server, player, hit.getDirection(), stack)) {
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
        }
    }

    /** The block the player looks at within its reach, or a miss. */
    private static HitResult calculateHitResult(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        return player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }
}
