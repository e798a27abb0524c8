// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot: a crafting grid's result. Nothing is put in it; taking
// the result counts it crafted and uses up one of each grid stack, leaving the items' remainders.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final Container craftSlots;

    public ResultSlot(Player player, Container craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        player.awardStat(Stats.ITEM_CRAFTED.get(stack.getItem()), stack.getCount());
        if (player instanceof ServerPlayer server && container instanceof ResultContainer result) result.awardUsedRecipes(server);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack used = craftSlots.getItem(i);
            if (used.isEmpty()) continue;
            ItemStack remainder = used.getItem().getCraftingRemainder();
            craftSlots.removeItem(i, 1);
            if (remainder.isEmpty()) continue;
            // Unlike Minecraft, a remainder never merges into a matching stack left in the slot.
            if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, remainder);
            else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
        }
    }
}
