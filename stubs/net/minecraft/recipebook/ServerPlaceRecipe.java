// Stand-in for Minecraft's net.minecraft.recipebook.ServerPlaceRecipe: the recipe book placing a recipe in a crafting grid.
package net.minecraft.recipebook;

import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerPlaceRecipe {
    private ServerPlaceRecipe() {
    }

    /**
     * The grid's stacks go back to the inventory, then each ingredient in turn takes its grid slot: one matching item from
     * the inventory (with useMaxItems as many as there are, up to a stack). When one is missing, what was placed goes
     * back and nothing is placed; whether the recipe was placed.
     */
    public static boolean placeRecipe(List<Slot> inputGridSlots, List<Slot> slotsToClear, Inventory inventory, RecipeHolder<?> recipe,
            boolean useMaxItems) {
        for (Slot slot : slotsToClear) if (slot.hasItem()) inventory.placeItemBackInInventory(slot.remove(slot.getItem().getCount()));
        PlacementInfo info = recipe.value().placementInfo();
        List<Ingredient> ingredients = info.ingredients();
        if (info.isImpossibleToPlace() || ingredients.size() > inputGridSlots.size()) return false;
        for (int i = 0; i < ingredients.size(); i++) {
            // Ingredient i always goes to grid slot i, whatever the recipe's shape; the game
            // places ingredients by the shape.
            Slot slot = inputGridSlots.get(i);
            for (int from = 0; from < Inventory.INVENTORY_SIZE; from++) {
                ItemStack stack = inventory.getItem(from);
                int room = (useMaxItems ? stack.getMaxStackSize() : 1) - slot.getItem().getCount();
                if (room <= 0 || stack.isEmpty() || !ingredients.get(i).test(stack)
                        || slot.hasItem() && !ItemStack.isSameItemSameComponents(stack, slot.getItem())) continue;
                slot.safeInsert(inventory.removeItem(from, room));
            }
            if (!slot.hasItem()) {
                for (Slot placed : inputGridSlots) if (placed.hasItem()) inventory.placeItemBackInInventory(placed.remove(placed.getItem().getCount()));
                return false;
            }
        }
        return true;
    }
}
