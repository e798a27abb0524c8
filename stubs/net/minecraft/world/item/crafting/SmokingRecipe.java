// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmokingRecipe: a cooking recipe of a smoker.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<SmokingRecipe> getType() {
        return RecipeType.SMOKING;
    }
}
