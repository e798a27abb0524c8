/*
 * Keeps sugar cane standing when vanilla's survival check fails but the Dry Farming check passes.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sugar cane that vanilla would lose for want of water survives under Dry Farming. */
@Mixin(SugarCaneBlock.class)
public class SugarCaneBlockMixin {

    /**
     * Reads vanilla's answer at each return of canSurvive before deciding.
     */
    @Inject(method = "canSurvive", at = @At("RETURN"), cancellable = true)
    private void ultimateskyblock$dryFarmed(BlockState state, LevelReader level, BlockPos pos,
                                            CallbackInfoReturnable<Boolean> cir) {
        // A true result is left alone. Any false result, whatever its cause, asks
        // FarmingPerks.caneSurvives, and that answer decides whether the cane stays.
        if (!cir.getReturnValueZ() && FarmingPerks.caneSurvives(level, pos)) {
            cir.setReturnValue(true);
        }
    }
}
