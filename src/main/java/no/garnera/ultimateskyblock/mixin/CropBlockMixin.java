/*
 * Lets a crop pass the light check that vanilla fails, when the Dry Farming check holds for that
 * spot.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CropBlock;

import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A crop on farmland that Dry Farming keeps counts as lit enough to stand. */
@Mixin(CropBlock.class)
public class CropBlockMixin {

    /**
     * Injects at every return of the static light check, so vanilla's own answer is read first.
     */
    @Inject(method = "hasSufficientLight", at = @At("RETURN"), cancellable = true)
    private static void ultimateskyblock$dryFarmed(LevelReader level, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Only a false answer is reconsidered; a true one is never turned to false, and
        // FarmingPerks is not asked when vanilla already allows it.
        if (!cir.getReturnValueZ() && FarmingPerks.litByDryFarming(level, pos)) {
            cir.setReturnValue(true);
        }
    }
}
