package no.garnera.ultimateskyblock.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.VillagerSales;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports trades, and strips a villager's offers when a player opens it. */
@Mixin(AbstractVillager.class)
public class AbstractVillagerMixin {
    /** Wandering trader trades go to the trader, villager trades to the trading player's progress. */
    @Inject(method = "notifyTrade", at = @At("TAIL"))
    private void ultimateskyblock$traded(MerchantOffer offer, CallbackInfo ci) {
        // Wandering traders report to Trader; any other subclass is checked for Villager next.
        if ((Object) this instanceof WanderingTrader trader) {
            Trader.onTrade(trader, offer);
        } else if ((Object) this instanceof Villager villager
                && villager.getTradingPlayer() instanceof ServerPlayer player) {
            // Only villagers trading with a server-side player count toward progress.
            Progress.onVillagerTrade(player, villager);
        }
    }

    /** Strips the villager's offers when a player starts trading with it. */
    @Inject(method = "setTradingPlayer", at = @At("HEAD"))
    private void ultimateskyblock$stripOnOpen(Player player, CallbackInfo ci) {
        // setTradingPlayer(null) closes the trade, so only opening strips; client levels are
        // skipped.
        if (player != null && (Object) this instanceof Villager villager
                && villager.level() instanceof ServerLevel level) {
            VillagerSales.strip(level, villager.getOffers());
        }
    }
}
