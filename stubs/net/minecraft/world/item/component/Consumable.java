// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: how an item is eaten or drunk.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public record Consumable(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles,
        List<Object> onConsumeEffects) {
    public static final Consumable DEFAULT_FOOD = new Consumable(1.6F, ItemUseAnimation.EAT, true, List.of());

    /** Eats one of the stack: feeds a player by the stack's food, counts it used and uses one item up. */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        if (entity instanceof net.minecraft.server.level.ServerPlayer player) player.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(stack.getItem()));
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof net.minecraft.world.entity.player.Player player) {
            player.getFoodData().eat(food.nutrition(), food.saturation());
        }
        // onConsumeEffects and particles are ignored here, unlike Minecraft, which applies each
        // effect on eating.
        stack.consume(1, entity);
        return stack;
    }
}
