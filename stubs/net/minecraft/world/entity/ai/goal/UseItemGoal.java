// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.UseItemGoal: when its condition holds, the mob takes the
// item in hand and uses it for the item's use time (32 ticks if it has none), finishes using it and empties its hand.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public class UseItemGoal<T extends Mob> extends Goal {
    private final T mob;
    private final ItemStack item;
    private final Predicate<? super T> canUseSelector;
    private final SoundEvent finishUsingSound;

    public UseItemGoal(T mob, ItemStack item, SoundEvent finishUsingSound, Predicate<? super T> canUseSelector) {
        this.mob = mob;
        this.item = item;
        this.finishUsingSound = finishUsingSound;
        this.canUseSelector = canUseSelector;
    }

    @Override
    public boolean canUse() {
        return canUseSelector.test(mob);
    }

    @Override
    public boolean canContinueToUse() {
        return mob.isUsingItem();
    }

    @Override
    public void start() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, item.copy());
        mob.startUsingItem(InteractionHand.MAIN_HAND);
    }

    @Override
    public void tick() {
        ItemStack held = mob.getMainHandItem();
        int duration = held.getItem().getUseDuration(held, mob);
        if (mob.getTicksUsingItem() >= (duration > 0 ? duration : 32)) {
            held.getItem().finishUsingItem(held, mob.level(), mob);
            mob.stopUsingItem();
        }
    }

    @Override
    public void stop() {
        mob.stopUsingItem();
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // Pitch is fixed at 1; Minecraft's varies it randomly between 0.9 and 1.1.
        if (finishUsingSound != null) mob.playSound(finishUsingSound, 1.0F, 1.0F);
    }
}
