package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Optional;

import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.content.OwnItems;
import no.garnera.ultimateskyblock.world.SkyblockRecipes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Every recipe lookup by input, with or without a remembered recipe, finds only recipes the level
 * allows, and nothing for an input that still holds a legacy stack.
 */
@Mixin(RecipeManager.class)
public class RecipeManagerMixin {

    /**
     * No descriptor is given, so every getRecipeFor overload passes its result through this same
     * filter at each of its returns.
     */
    @ModifyReturnValue(method = "getRecipeFor", at = @At("RETURN"))
    private <T extends RecipeHolder<?>> Optional<T> ultimateskyblock$gated(Optional<T> found,
                                                                           @Local(argsOnly = true) RecipeInput input,
                                                                           @Local(argsOnly = true) Level level) {
        // An empty result stays empty. A found recipe failing either check becomes empty, so the
        // caller sees no match rather than another recipe.
        return found.filter(holder -> SkyblockRecipes.allowed(holder.value(), level) && !OwnItems.anyLegacy(input));
    }
}
