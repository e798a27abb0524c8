// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: the trident item class. Used, it is held back (drawn);
// let go after half a second it is thrown as a ThrownTrident along the thrower's look and leaves the hand.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    /** A tool that mines nothing faster and takes two durability per block. */
    public static Tool createToolProperties() {
        return new Tool(List.of(), 1.0F, 2, false);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TRIDENT;
    }

    /** Held back at least 10 ticks: worn by one and thrown (a copy of the stack rides it) at 2.5 along the look. */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player) || getUseDuration(stack, entity) - timeLeft < 10) return false;
        if (level instanceof ServerLevel server) {
            // Unlike Minecraft, which refuses the throw when the next damage would break the
            // trident, this stub damages it and may break it.
            stack.hurtAndBreak(1, player, player.getUsedItemHand());
            if (stack.isEmpty()) return false;
            ThrownTrident trident = new ThrownTrident(level, player, stack);
            Vec3 look = player.getLookAngle();
            trident.shoot(look.x, look.y, look.z, 2.5F, 1.0F);
            if (player.hasInfiniteMaterials()) trident.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            server.addFreshEntity(trident);
            if (!player.hasInfiniteMaterials()) player.getInventory().removeItem(stack);
        }
        player.awardStat(Stats.ITEM_USED.get(this));
        return true;
    }
}
