/*
 * Two hooks on block items. After placeBlock succeeds on the server, the position, state and
 * player go to four listeners in turn. After place returns an action-consuming result, MiningBuild
 * gets the context and the item.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.auto.TeachTools;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;
import no.garnera.ultimateskyblock.skill.perks.MiningBuild;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every successfully placed block to FarmingPerks, the Skills, Catalyst and TeachTools and, once the hand stack is used, to MiningBuild. */
@Mixin(BlockItem.class)
public class BlockItemPlacerMixin {
    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void ultimateskyblock$farmPlacer(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> cir) {
        // placeBlock returns false when the level rejects the block, so failed placements stop
        // here, and so do client-side levels.
        if (!cir.getReturnValueZ() || !(context.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The context's player may be null for placements not made by a player, and it is passed
        // on as is.
        FarmingPerks.onPlaced(level, context.getClickedPos(), state, context.getPlayer());
        Skills.onPlaced(level, context.getClickedPos(), state, context.getPlayer());
        Catalyst.placed(level, context.getClickedPos(), context.getPlayer());
        TeachTools.placed(level, state, context.getPlayer());
    }

    @Inject(method = "place", at = @At("RETURN"))
    private void ultimateskyblock$minePlacer(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Only action-consuming results reach MiningBuild. This hook has no level check, so it
        // runs on both sides.
        if (cir.getReturnValue().consumesAction()) {
            MiningBuild.placed(context, (BlockItem) (Object) this);
        }
    }
}
