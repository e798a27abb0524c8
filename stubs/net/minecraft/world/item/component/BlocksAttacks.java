// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks: marks an item that blocks like a shield.
package net.minecraft.world.item.component;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    /** A blocked hit of three or more wears the shield by one more than the damage. */
    public void hurtBlockingItem(Level level, ItemStack stack, LivingEntity holder, InteractionHand hand, float damage) {
        if (damage >= 3.0F) stack.hurtAndBreak(1 + (int) Math.floor(damage), holder, hand);
    }
}
