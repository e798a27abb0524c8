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

/** Guards the visitors' trades as the server loads them: a trade file rolls its offer by id; an unknown id rolls none. */
class TradeDataTest {

    @TempDir
    Path world;

    @Test
    void aTradeFileRollsItsOfferByIdAndAnUnknownIdNone() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerLevel level = server.overworld();
        WanderingTrader trader = EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.COMMAND);

        // test data: villager_trade/apples.json, 2 emeralds for 3 apples, 5 uses
        MerchantOffer offer = Trades.offer(trader, level, "datapack_test:apples");
        assertEquals(Items.EMERALD, offer.getCostA().getItem());
        assertEquals(2, offer.getCostA().getCount());
        assertEquals(Items.APPLE, offer.getResult().getItem());
        assertEquals(3, offer.getResult().getCount());
        assertEquals(5, offer.getMaxUses());
        assertNull(Trades.offer(trader, level, "datapack_test:no_such_trade"));
    }
}
