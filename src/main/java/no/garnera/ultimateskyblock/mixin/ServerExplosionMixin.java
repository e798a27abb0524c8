/*
 * Hooks two points of a server explosion. The taint bracket opens before any explosion work starts
 * and closes in a finally, so it stays balanced even if the explosion throws. KeptCells runs at
 * the start of block interaction, before vanilla handles the blown positions.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerExplosion;

import no.garnera.ultimateskyblock.hall.KeptCells;
import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks everything an explosion does as tainted for the {@link LoopGuard},
 * and hands the blown positions to {@link KeptCells} before they are
 * destroyed.
 */
@Mixin(ServerExplosion.class)
public class ServerExplosionMixin {

    @WrapMethod(method = "explode")
    private int ultimateskyblock$taint(Operation<Integer> original) {
        LoopGuard.taintingBegin();
        try {
            // The int result of vanilla's explode is passed back unchanged.
            return original.call();
        } finally {
            // This sits in finally so an exception cannot leave the tainting state open for later,
            // unrelated work.
            LoopGuard.taintingEnd();
        }
    }

    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void ultimateskyblock$keptCells(List<BlockPos> blown, CallbackInfo ci) {
        // The cast through Object reaches the explosion's level. KeptCells receives the very list
        // object that vanilla goes on to process, not a copy.
        KeptCells.explode(((ServerExplosion)(Object) this).level(), blown);
    }
}
