/*
 * Reports each random tick of crops, nether wart, cocoa and pitcher crops to Skills.onCropGrew,
 * after that tick's growth logic has run.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.Skills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({CropBlock.class, NetherWartBlock.class, CocoaBlock.class, PitcherCropBlock.class})
public class CropRipeningMixin {

    // RETURN fires at every exit of randomTick, including ticks where nothing grew. The state
    // passed is the one the tick started with, not the block after any growth.
    @Inject(method = "randomTick", at = @At("RETURN"))
    private void ultimateskyblock$ripened(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
                                          CallbackInfo ci) {
        Skills.onCropGrew(level, pos, state);
    }
}
