/*
 * Checks both grindstone inputs before vanilla builds the result and forces an empty output when
 * either is a boss item.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.boss.BossItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Boss items cannot be processed in a grindstone: the result stays empty.
@Mixin(GrindstoneMenu.class)
public class GrindstoneBossMixin {
    /**
     * HEAD and cancellable: setting a return value skips vanilla's whole computation.
     */
    @Inject(method = "computeResult", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$refuseBossItems(ItemStack first, ItemStack second, CallbackInfoReturnable<ItemStack> cir) {
        // Either slot alone is enough, so a boss item paired with an empty slot is also refused.
        if (BossItems.isBossItem(first) || BossItems.isBossItem(second)) {
            cir.setReturnValue(ItemStack.EMPTY);
        }
    }
}
