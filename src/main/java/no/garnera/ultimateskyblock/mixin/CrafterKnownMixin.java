/*
 * Filters the crafter's recipe lookup after it returns. When the matched recipe is one
 * KnownRecipes marks as known-only, the crafter is told that nothing matches, so it crafts nothing
 * from that input.
 */
package no.garnera.ultimateskyblock.mixin;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;

import no.garnera.ultimateskyblock.boss.KnownRecipes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
public class CrafterKnownMixin {

    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void ultimateskyblock$knownOnly(ServerLevel level, CraftingInput input,
                                                   CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        Optional<RecipeHolder<CraftingRecipe>> found = cir.getReturnValue();
        // An empty result is left alone. Replacing a found recipe with Optional.empty() gives the
        // same outcome as an input that matches no recipe.
        if (found.isPresent() && KnownRecipes.knownOnly(found.get())) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
