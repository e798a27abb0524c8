package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.festival.LarderRules;

/** Larder lines: the artisan's kept larder, chosen from her pool at
 *  layout time, and Ness's smoked lines. */
final class Larder {

    private Larder() {}

    /** Lay the larder into a home stall. */
    static void lay(WanderingTrader trader, ServerLevel level, Stall stall) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (cfg.artisanLarderLines <= 0) return;
        List<MerchantOffer> pool = new ArrayList<>(Pedlar.set(trader, level, "tamsin/larder"));
        List<String> ids = new ArrayList<>();
        // Pool entries are addressed by their index as a string, so kept ids map back through
        // parseInt.
        for (int i = 0; i < pool.size(); i++) ids.add(Integer.toString(i));
        // Takes a fresh random seed each layout, so the kept larder changes from layout to layout.
        for (String chosen : LarderRules.keep(ids, cfg.artisanLarderLines, level.getRandom().nextLong())) {
            stall.line(pool.get(Integer.parseInt(chosen)), "larder");
        }
    }

    /** Add every line of Ness's smoked set to the stall. */
    static void smoked(WanderingTrader trader, ServerLevel level, Stall stall) {
        // Unlike the larder, every smoked line is added with no selection.
        Pedlar.set(trader, level, "ness/smoked").forEach(offer -> stall.line(offer, "smoked"));
    }
}
