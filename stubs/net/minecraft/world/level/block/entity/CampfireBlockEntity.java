// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CampfireBlockEntity: up to four foods cooking; each
// server tick of a lit campfire moves each on, and one done by its recipe's cooking time drops as its result.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends ItemListBlockEntity {
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state, 4);
    }

    public static void cookTick(ServerLevel level, BlockPos pos, BlockState state, CampfireBlockEntity campfire,
            RecipeManager.CachedCheck<SingleRecipeInput, CampfireCookingRecipe> check) {
        boolean changed = false;
        for (int i = 0; i < campfire.getItems().size(); i++) {
            ItemStack stack = campfire.getItems().get(i);
            if (stack.isEmpty()) continue;
            changed = true;
            if (++campfire.cookingProgress[i] < campfire.cookingTime[i]) continue;
            SingleRecipeInput input = new SingleRecipeInput(stack);
            ItemStack result = check.getRecipeFor(input, level).map(r -> r.value().assemble(input)).orElse(stack);
            // Minecraft also sends a block update and a game event when a food is done; this stub
            // does neither.
            Block.popResource(level, pos, result);
            campfire.getItems().set(i, ItemStack.EMPTY);
        }
        if (changed) campfire.setChanged();
    }

    /** Puts one of the food into a free place, if it has a campfire recipe; true if it went on. */
    public boolean placeFood(ServerLevel level, LivingEntity by, ItemStack stack) {
        java.util.Optional<RecipeHolder<CampfireCookingRecipe>> recipe = level.recipeAccess()
                .getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level);
        if (recipe.isEmpty()) return false;
        for (int i = 0; i < getItems().size(); i++) {
            if (!getItems().get(i).isEmpty()) continue;
            cookingTime[i] = recipe.get().value().cookingTime();
            cookingProgress[i] = 0;
            // split always takes one from the stack here; Minecraft leaves a creative player's
            // stack whole.
            getItems().set(i, stack.split(1));
            setChanged();
            return true;
        }
        return false;
    }
}
