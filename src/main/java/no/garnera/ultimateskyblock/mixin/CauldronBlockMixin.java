/*
 * Hooks the end of the cauldron's dripstone-drip handling so that, on the server, a lava drip
 * reports the cauldron's position to Progress.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import no.garnera.ultimateskyblock.progress.Progress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pointed dripstone dripping lava into an empty cauldron fires the lava drip trigger. */
@Mixin(CauldronBlock.class)
public class CauldronBlockMixin {

    @Inject(method = "receiveStalactiteDrip", at = @At("TAIL"))
    private void ultimateskyblock$lavaDrip(BlockState state, Level level, BlockPos pos, Fluid fluid, CallbackInfo ci) {
        // Water drips and client-side levels pass through untouched, so only lava dripping on the
        // server reaches Progress.
        if (fluid == Fluids.LAVA && level instanceof ServerLevel server) Progress.onLavaDrip(server, pos);
    }
}
