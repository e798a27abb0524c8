/*
 * Starts a server so its data is loaded, creates a wandering trader without adding it to the
 * world, and asks Trades.offer for an offer by resource id. The known id must give an
 * emerald-for-ice offer with 12 uses, and an unknown id under the same path must give null.
 */
package no.garnera.ultimateskyblock.trader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the visitors' trades as the server loads them: a shipped trade file rolls its offer by id; an unknown id none. */
class TradeDataTest {

    @TempDir
    Path world;

    @Test
    void aTradeFileRollsItsOfferByIdAndAnUnknownIdNone() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerLevel level = server.overworld();
        // create only builds the entity; the trader is never added to the level.
        WanderingTrader trader = EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.COMMAND);

        // villager_trade/wandering_trader/void/ice.json: an emerald for ice, 12 uses
        MerchantOffer offer = Trades.offer(trader, level, "ultimateskyblock:wandering_trader/void/ice");
        // Only the items are compared, not their counts.
        assertEquals(Items.EMERALD, offer.getCostA().getItem());
        assertEquals(Items.ICE, offer.getResult().getItem());
        assertEquals(12, offer.getMaxUses());
        // An unknown id gives null rather than throwing, so callers must check the result.
        assertNull(Trades.offer(trader, level, "ultimateskyblock:wandering_trader/void/no_such_trade"));
    }
}
