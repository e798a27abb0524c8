/*
 * Hooks the crafter's dispense step twice, both at its start, so the crafted result is reported
 * before the crafter dispenses it. ProcessedCredit also gets the crafter entity and the recipe;
 * TeachTools gets only the level, position and result stack.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.auto.ProcessedCredit;
import no.garnera.ultimateskyblock.auto.TeachTools;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CrafterBlock.class)
public class CrafterOutputMixin {

    /**
     * HEAD placement means these hooks see the result stack as passed in, before dispenseItem's
     * own code acts on it.
     */
    @Inject(method = "dispenseItem", at = @At("HEAD"))
    private void ultimateskyblock$processedCredit(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter,
                                                  ItemStack result, BlockState state, RecipeHolder<?> recipe,
                                                  CallbackInfo ci) {
        ProcessedCredit.crafter(level, pos, crafter, result, recipe);
    }

    @Inject(method = "dispenseItem", at = @At("HEAD"))
    private void ultimateskyblock$taught(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter,
                                         ItemStack result, BlockState state, RecipeHolder<?> recipe,
                                         CallbackInfo ci) {
        TeachTools.crafted(level, pos, result);
    }
}
