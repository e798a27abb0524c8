// Stand-in for Minecraft's net.minecraft.world.item.ItemUtils: trading one held item for a filled one.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {
    }

    /** Uses one of the held empty item and gives the filled one: in the hand if that was the last, else into the inventory. */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        // Vanilla tests hasInfiniteMaterials here, not the creative game mode.
        boolean creative = player.isCreative();
        if (creative) {
            if (!player.getInventory().contains(filled)) player.getInventory().add(filled);
            return empty;
        }
        empty.shrink(1);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }
}
