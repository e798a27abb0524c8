package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.perks.farming.Hearth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// After each furnace tick, smokers also run the Hearth stockpot logic.
@Mixin(AbstractFurnaceBlockEntity.class)
public class FurnaceStockpotMixin {
    /**
     * This runs at TAIL, so the stockpot sees the smoker's state after vanilla smelting and fuel
     * use for the tick.
     */
    @Inject(method = "serverTick", at = @At("TAIL"))
    private static void ultimateskyblock$stockpot(ServerLevel level, BlockPos pos, BlockState state,
                                                  AbstractFurnaceBlockEntity furnace, CallbackInfo ci) {
        // This is a static injector, so the smoker check is done on the passed block entity.
        if ((Object) furnace instanceof SmokerBlockEntity) {
            Hearth.stockpot(level, pos, state, furnace);
        }
    }
}
