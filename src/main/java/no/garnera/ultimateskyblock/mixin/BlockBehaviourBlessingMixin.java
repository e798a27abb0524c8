/*
 * Clears any FarmingPerks blessing at a position as soon as the block there is removed, whatever
 * the block type.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Removing a block ends any blessing at its position. */
@Mixin(BlockBehaviour.class)
public class BlockBehaviourBlessingMixin {
    /**
     * Injected into the BlockBehaviour base method, so a subclass that overrides it without
     * calling the base version bypasses this hook.
     */
    @Inject(method = "affectNeighborsAfterRemoval", at = @At("HEAD"))
    private void ultimateskyblock$endBlessing(
            BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston, CallbackInfo ci) {
        // Called for every removal, blessed or not, so unbless must handle positions with no
        // blessing.
        FarmingPerks.unbless(level, pos);
    }
}
