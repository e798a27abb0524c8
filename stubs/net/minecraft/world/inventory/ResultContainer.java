// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer: the one result slot of a crafting or combining
// menu, with the recipe that made it.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.RecipeHolder;
import org.jspecify.annotations.Nullable;

public class ResultContainer extends SimpleContainer {
    private @Nullable RecipeHolder<?> recipeUsed;

    public ResultContainer() {
        super(1);
    }

    /** Notes the recipe that makes the result; whether it may be used (always here). */
    public boolean setRecipeUsed(ServerPlayer player, RecipeHolder<?> recipe) {
        this.recipeUsed = recipe;
        return true;
    }

    /** The recipe crafted goes into the player's recipe book. */
    public void awardUsedRecipes(ServerPlayer player) {
        if (recipeUsed != null) player.awardRecipes(List.of(recipeUsed));
    }
}
