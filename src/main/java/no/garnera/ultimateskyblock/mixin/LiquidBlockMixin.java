/*
 * Swaps the block lava forms against water or blue ice for one the catalyst picks, by rewriting
 * the state just before it is set.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.world.Catalyst;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lava meeting water or blue ice forms its block here: cobblestone and basalt are chosen by the
 * catalyst, obsidian is left to vanilla.
 */
@Mixin(LiquidBlock.class)
public class LiquidBlockMixin {

    /**
     * Wraps the setBlockAndUpdate call that shouldSpreadLiquid uses to place the formed block; its
     * boolean result is passed back to the caller.
     */
    @WrapOperation(method = "shouldSpreadLiquid", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean ultimateskyblock$catalyst(Level level, BlockPos pos, BlockState state, Operation<Boolean> original) {
        // Only cobblestone and basalt are replaced, with Catalyst choosing from the level and
        // position. Obsidian, or any other state, goes through exactly as vanilla chose it.
        return original.call(level, pos, state.is(Blocks.COBBLESTONE) ? Catalyst.cobblestone(level, pos)
                : state.is(Blocks.BASALT) ? Catalyst.basalt(level, pos) : state);
    }
}
