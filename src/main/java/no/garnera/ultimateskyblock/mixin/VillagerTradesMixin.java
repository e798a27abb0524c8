/*
 * Runs VillagerSales.strip over a villager's offer list right after vanilla updates its trades.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import no.garnera.ultimateskyblock.trader.VillagerSales;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Strips a villager's offers each time its trades are updated. */
@Mixin(Villager.class)
public class VillagerTradesMixin {
    @Inject(method = "updateTrades", at = @At("TAIL"))
    private void ultimateskyblock$noLarderRivals(ServerLevel level, CallbackInfo ci) {
        // TAIL, so the offers added by this update are already in the list when strip runs over
        // it.
        VillagerSales.strip(level, ((Villager) (Object) this).getOffers());
    }
}
