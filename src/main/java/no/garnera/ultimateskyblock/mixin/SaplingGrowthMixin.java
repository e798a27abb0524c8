package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.MangrovePropaguleBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.NaturalGrowth;
import no.garnera.ultimateskyblock.skill.perks.GroveTender;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps the random tick of both the sapling and the mangrove propagule so
 * that any growth during it counts as natural growth, and gives the Grove
 * Tender its passive roll after the tick.
 */
@Mixin({SaplingBlock.class, MangrovePropaguleBlock.class})
public class SaplingGrowthMixin {
    @WrapMethod(method = "randomTick")
    private void ultimateskyblock$naturalGrowth(BlockState state, ServerLevel level, BlockPos pos,
                                                RandomSource random, Operation<Void> original) {
        // Entered before the original tick and left in finally, so growth flagged here never leaks
        // past the tick, even if the tick throws.
        NaturalGrowth.enter();
        try {
            original.call(state, level, pos, random);
            // Runs inside the natural-growth window, so anything the passive roll grows also
            // counts as natural growth.
            GroveTender.passive(level, pos, random);
        } finally {
            NaturalGrowth.exit();
        }
    }
}
