package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.tally.LoopGuard;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/** Drops of a block a player placed, broken by no player, are tainted for the {@link LoopGuard}. */
@Mixin(Block.class)
public class BlockDropsMixin {

    /**
     * WrapMethod wraps the whole method, so every exit from the original passes through the
     * finally below.
     */
    @WrapMethod(method = "dropResources(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/BlockEntity;)V")
    private static void ultimateskyblock$placedDrops(BlockState state, LevelAccessor level, BlockPos pos,
                                                     @Nullable BlockEntity block, Operation<Void> original) {
        // The span opens only for a placed block, and is closed in finally even if dropping throws.
        boolean span = LoopGuard.placedDrops(level, pos);
        try {
            original.call(state, level, pos, block);
        } finally {
            // Ending only a span this call opened keeps each begin paired with its own end.
            if (span) LoopGuard.taintingEnd();
        }
    }
}
