/*
 * Filters and adjusts what the crafting grid yields each time vanilla recomputes it after a grid
 * slot changes. The first hook drops a found recipe that a server player may not use. The second
 * passes the assembled stack through BossItems.finish, and whatever comes back is used in its
 * place.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.boss.KnownRecipes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A player's crafting grid finds a known-only recipe only once it is in the player's recipe book, and a boss item it
 * makes (a fusion's fine power item) comes out dressed with its gear.
 */
@Mixin(CraftingMenu.class)
public class CraftingMenuMixin {

    @ModifyExpressionValue(method = "slotChangedCraftingGrid", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/crafting/RecipeManager;getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;"))
    private static Optional<RecipeHolder<CraftingRecipe>> ultimateskyblock$known(Optional<RecipeHolder<CraftingRecipe>> found,
                                                                               @Local(argsOnly = true) Player player) {
        // A player that is not a ServerPlayer keeps whatever was found, so KnownRecipes is
        // consulted only on the server. An empty Optional stays empty, and a refused holder also
        // becomes empty, so the grid then sees no match.
        return found.filter(holder -> !(player instanceof ServerPlayer crafter) || KnownRecipes.allowed(crafter, holder));
    }

    /**
     * Applies to the stack returned by the recipe's assemble call in the same method.
     */
    @ModifyExpressionValue(method = "slotChangedCraftingGrid", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/crafting/CraftingRecipe;assemble(Lnet/minecraft/world/item/crafting/RecipeInput;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack ultimateskyblock$dressed(ItemStack result) {
        // Every assembled result passes through here, not only boss items.
        return BossItems.finish(result);
    }
}
