package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.inventory.Favorites;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps Favorites from being thrown, and strips the mark off any that leave the player's inventory. */
@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {
    @Shadow @Final public NonNullList<Slot> slots;

    @Shadow public abstract ItemStack getCarried();

    /** No throwing a Favorite out of a slot, and no dropping a carried Favorite outside the window. */
    @Inject(method = "doClick", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$noThrowFavorite(
            int slotIndex, int buttonNum, ContainerInput input, Player player, CallbackInfo ci) {
        // THROW on a slot holding a Favorite is cancelled before vanilla runs; the bounds check
        // keeps negative or out-of-range indices from reaching slots.get.
        if (input == ContainerInput.THROW && slotIndex >= 0
                && slotIndex < slots.size()
                && Favorites.is(slots.get(slotIndex).getItem())) {
            ci.cancel();
        }

        // The "drop what you're carrying" click targets the void outside every slot.
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE)
                && slotIndex == -999 && Favorites.is(getCarried())) {
            // Cancelling at HEAD skips the whole click, so the carried Favorite stays on the
            // cursor rather than landing in the world.
            ci.cancel();
        }
    }

    /** A Favorite in any slot outside the player's own inventory loses its mark. */
    @Inject(method = "clicked", at = @At("TAIL"))
    private void ultimateskyblock$stripOutsideInventory(
            int slotIndex, int buttonNum, ContainerInput input, Player player, CallbackInfo ci) {
        // Runs after every click, so a Favorite moved or shift-clicked into a chest loses its mark
        // at once.
        if (!(player instanceof ServerPlayer)) return; // Only the server strips.

        for (Slot slot : slots) {
            // Any container other than the player's own inventory counts as outside, including
            // crafting and result slots.
            if (slot.container != player.getInventory() && Favorites.is(slot.getItem())) {
                Favorites.strip(slot.getItem());
                // setChanged lets the container pick up the stripped stack and send it to clients.
                slot.setChanged();
            }
        }
    }
}
