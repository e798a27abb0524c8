// Stand-in for Minecraft's net.minecraft.world.item.WindChargeItem: a wind charge; used, it is thrown from the player's
// eyes along its look as the wind charge projectile (WindCharge), and can't be thrown again for half a second.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WindChargeItem extends Item {
    private static final float SHOOT_POWER = 1.5F;

    public WindChargeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            WindCharge charge = new WindCharge(player, level, player.getX(), player.getEyeY(), player.getZ());
            Vec3 look = player.getLookAngle();
            charge.shoot(look.x, look.y, look.z, SHOOT_POWER, 1.0F);
            server.addFreshEntity(charge);
        }
        // No throw sound is played here, unlike Minecraft, which plays one on each throw.
        player.getCooldowns().addCooldown(stack, 10);
        player.awardStat(Stats.ITEM_USED.get(this));
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
