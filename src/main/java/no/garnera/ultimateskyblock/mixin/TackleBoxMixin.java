/*
 * Lets TackleBox claim two kinds of inventory clicks before Item's own handling runs. A true
 * answer from TackleBox becomes a true result, and the click stops there. A false answer leaves
 * the return value unset, so the item's normal logic continues.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.fishing.TackleBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Loads the Tackle Box: stack-on-slot and stack-on-stack clicks are offered
 * to it first, and a handled click stops there.
 */
@Mixin(Item.class)
public abstract class TackleBoxMixin {

    /**
     * Runs when the carried stack self is clicked onto slot. At HEAD, TackleBox sees the click
     * before Item's default, which returns false.
     */
    @Inject(method = "overrideStackedOnOther", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$rodOnSlot(ItemStack self, Slot slot, ClickAction action, Player player,
                                            CallbackInfoReturnable<Boolean> cir) {
        if (TackleBox.stackedOnOther(self, slot, action, player)) cir.setReturnValue(true);
    }

    /**
     * The mirror case: the carried stack other is clicked onto self sitting in slot, and carried
     * gives TackleBox access to the cursor stack.
     */
    @Inject(method = "overrideOtherStackedOnMe", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$baitOnRod(ItemStack self, ItemStack other, Slot slot, ClickAction action,
                                            Player player, SlotAccess carried,
                                            CallbackInfoReturnable<Boolean> cir) {
        if (TackleBox.otherStackedOnMe(self, other, slot, action, player, carried)) cir.setReturnValue(true);
    }
}
