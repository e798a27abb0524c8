// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: used, it casts a fishing hook, or reels the cast one in.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }

    /** With a hook out it is reeled in (the rod wears by what retrieve says); else a hook is cast and the rod counts as used. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        if (player.fishing != null) {
            if (level instanceof ServerLevel) rod.hurtAndBreak(player.fishing.retrieve(rod), player, hand);
        } else if (level instanceof ServerLevel server) {
            // Lure and luck are always 0 here, unlike Minecraft's enchantment levels.
            server.addFreshEntity(new FishingHook(player, level, 0, 0));
            player.awardStat(Stats.ITEM_USED.get(this));
        }
        return InteractionResult.SUCCESS;
    }
}
