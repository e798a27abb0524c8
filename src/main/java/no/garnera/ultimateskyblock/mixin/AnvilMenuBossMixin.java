/*
 * Vetoes an anvil result involving a boss item that BossItems rejects, by emptying the output slot
 * and zeroing the cost after the anvil has computed it.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.BossItems;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clears the anvil's result and cost when a boss item is combined in a way BossItems doesn't allow. */
@Mixin(AnvilMenu.class)
public abstract class AnvilMenuBossMixin {
    /**
     * Shadow of the anvil's level-cost slot; zeroing it hides the cost once the result is gone.
     */
    @Shadow @Final private DataSlot cost;

    /**
     * RETURN runs after vanilla has filled slot 2, so this sees the final result and can overwrite
     * it.
     */
    @Inject(method = "createResult", at = @At("RETURN"))
    private void ultimateskyblock$bossItems(CallbackInfo ci) {
        AnvilMenu self = (AnvilMenu) (Object) this;
        ItemStack left = self.getSlot(0).getItem();
        ItemStack right = self.getSlot(1).getItem();
        // Slots 0 and 1 are the inputs and slot 2 is the output. There is nothing to veto when
        // there is no result or when neither input is a boss item.
        if (self.getSlot(2).getItem().isEmpty() || !(BossItems.isBossItem(left) || BossItems.isBossItem(right))) {
            return;
        }

        if (!BossItems.anvilAllows(left, right)) {
            self.getSlot(2).set(ItemStack.EMPTY);
            cost.set(0);
        }
    }
}
