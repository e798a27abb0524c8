/*
 * Lets MapCards supply an explorer map in place of the loot function's own structure search. This
 * happens only when the stack is a map, known structures are not skipped, and MapCards is laying.
 * The function's destination, decoration, zoom and radius are passed on together with the loot
 * origin, and a map from MapCards becomes the result.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.ExplorationMapFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.trader.MapCards;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExplorationMapFunction.class)
public abstract class ExplorationMapFunctionMixin {

    /**
     * Shadowed so that MapCards receives the same settings the vanilla search would use.
     */
    @Shadow @Final private HolderSet<Structure> destination;
    @Shadow @Final private Holder<MapDecorationType> mapDecoration;
    @Shadow @Final private byte zoom;
    @Shadow @Final private int searchRadius;
    @Shadow @Final private boolean skipKnownStructures;

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void ultimateskyblock$prepared(ItemStack stack, LootContext context,
                                           CallbackInfoReturnable<ItemStack> cir) {
        if (!(stack.getItem() instanceof MapItem) || skipKnownStructures || !MapCards.laying()) {
            return;
        }
        // Without an origin there is no point to search from, so vanilla handling continues.
        Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
        if (origin == null) {
            return;
        }
        // BlockPos.containing floors each coordinate, so an origin of (10.7, 64.2, -3.5) becomes
        // (10, 64, -4).
        ItemStack map = MapCards.lay(context.getLevel(), stack, this.destination, this.mapDecoration,
                this.zoom, this.searchRadius, BlockPos.containing(origin));
        // A null map means MapCards supplied nothing, and the vanilla search runs as usual.
        if (map != null) {
            cir.setReturnValue(map);
        }
    }
}
