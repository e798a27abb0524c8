/*
 * Runs Hearth.stockpot once per campfire cooking tick, after vanilla cooking has finished, handing
 * it the level, position, block state and campfire entity.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.perks.farming.Hearth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CampfireBlockEntity.class)
public class CampfireStockpotMixin {

    /**
     * TAIL places the call after the rest of cookTick, so anything that finished cooking this tick
     * is already handled when Hearth sees the campfire. The recipe check parameter is there only
     * to match the target signature.
     */
    @Inject(method = "cookTick", at = @At("TAIL"))
    private static void ultimateskyblock$stockpot(ServerLevel level, BlockPos pos, BlockState state,
                                                  CampfireBlockEntity campfire,
                                                  RecipeManager.CachedCheck<SingleRecipeInput, CampfireCookingRecipe> check, CallbackInfo ci) {
        Hearth.stockpot(level, pos, state, campfire);
    }
}
