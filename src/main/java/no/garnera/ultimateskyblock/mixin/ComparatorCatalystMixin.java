/*
 * Lets CatalystGauge set a comparator's input signal when the block it reads is tagged as a
 * catalyst. Other blocks, client levels and negative gauge readings leave the vanilla computation
 * in charge.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.auto.CatalystGauge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ComparatorBlock.class)
public class ComparatorCatalystMixin {

    @Inject(method = "getInputSignal", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$gauge(Level level, BlockPos pos, BlockState state, CallbackInfoReturnable<Integer> cir) {
        // Client-side levels skip the hook, since CatalystGauge.read takes a ServerLevel.
        if (level instanceof ServerLevel server) {
            // The position read is one step along the comparator's FACING direction.
            BlockPos read = pos.relative(state.getValue(HorizontalDirectionalBlock.FACING));
            if (server.getBlockState(read).is(CatalystGauge.CATALYSTS)) {
                int signal = CatalystGauge.read(server, read);
                // A negative reading means the gauge gives no value here, so the method continues
                // and vanilla decides the signal.
                if (signal >= 0) {
                    cir.setReturnValue(signal);
                }
            }
        }
    }
}
