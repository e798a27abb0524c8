package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.crafting.RecipeHolder;

import no.garnera.ultimateskyblock.skill.CrewDepot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Before the recipe book places a recipe, the Crew Depot fills the inventory from nearby containers. */
@Mixin(ServerPlaceRecipe.class)
public class ServerPlaceRecipeMixin {

    // HEAD: the placement then finds the pulled ingredients in the inventory. The first slot list
    // is the crafting grid, the first flag whether a full stack per slot is asked for.
    @Inject(method = "placeRecipe", at = @At("HEAD"))
    private static void ultimateskyblock$crewDepot(CallbackInfoReturnable<?> cir,
                                                   @Local(argsOnly = true) Inventory inventory,
                                                   @Local(argsOnly = true) RecipeHolder<?> recipe,
                                                   @Local(argsOnly = true, ordinal = 0) boolean max,
                                                   @Local(argsOnly = true, ordinal = 0) List<Slot> grid) {
        // Called on every placement, whether or not the player already holds the ingredients. The
        // inventory, recipe, flag and grid are passed to CrewDepot unchanged, and placement then
        // goes on as vanilla.
        CrewDepot.pull(inventory, recipe, max, grid);
    }
}
