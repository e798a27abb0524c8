package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.SculkSpreader;
import net.minecraft.world.level.block.SculkVeinBlock;

import no.garnera.ultimateskyblock.turn.TurnSculk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The sculk spreads itself and the tiers stand at the door: at HEAD a blocked
 * placement is cancelled, and at RETURN a true result is a block made and is
 * counted.
 */
@Mixin(SculkVeinBlock.class)
public abstract class SculkVeinBlockMixin {

    /**
     * Returning false at HEAD skips the vanilla placement entirely, and the spreader sees it as a
     * failed attempt.
     */
    @Inject(method = "attemptPlaceSculk", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$turnLimits(SculkSpreader spreader, LevelAccessor level, BlockPos pos,
                                             RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // Only a server level can be checked against the tiers; any other accessor passes through
        // untouched.
        if (level instanceof ServerLevel server && TurnSculk.blocked(server, pos)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * A placement cancelled at HEAD returns false, so it never reaches the count here.
     */
    @Inject(method = "attemptPlaceSculk", at = @At("RETURN"))
    private void ultimateskyblock$turnCount(SculkSpreader spreader, LevelAccessor level, BlockPos pos,
                                            RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // Only a true result means a block was actually placed, so failed attempts are not
        // counted.
        if (level instanceof ServerLevel server && cir.getReturnValueZ()) {
            TurnSculk.converted(server, pos);
        }
    }
}
