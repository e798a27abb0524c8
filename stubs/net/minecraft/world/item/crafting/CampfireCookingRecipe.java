// Stand-in for Minecraft's net.minecraft.world.item.crafting.CampfireCookingRecipe: a cooking recipe of a campfire.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    public CampfireCookingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<CampfireCookingRecipe> getType() {
        return RecipeType.CAMPFIRE_COOKING;
    }
}
