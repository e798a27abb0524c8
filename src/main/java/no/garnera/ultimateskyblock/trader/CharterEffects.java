package no.garnera.ultimateskyblock.trader;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.trading.MerchantOffer;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * Where the active charters change live trading numbers.
 */
public final class CharterEffects {
    private CharterEffects() {}

    /** The Satchel charter: goods cost extra. */
    public static int goodsPrice(MinecraftServer server, int base) {
        return Charters.active(server, "satchel")
                ? base + SkyblockConfig.get().charterSatchelGoodsExtra
                : base;
    }

    /** The Wilds charter: fewer board posts — never fewer than one. */
    public static int boardPosts(MinecraftServer server, int posts) {
        return Charters.active(server, "wilds")
                ? Math.max(1, posts - SkyblockConfig.get().charterWildsBoardLess)
                : posts;
    }

    /** The Deep charter: the offer asks the configured fine count instead. */
    public static MerchantOffer fineCost(MinecraftServer server, MerchantOffer offer) {
        return Charters.active(server, "deep")
                ? Trades.asking(offer, SkyblockConfig.get().charterDeepFineCount)
                : offer;
    }

    /** The Hunt charter: its own trophy count per visit. */
    public static int trophiesPerVisit(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return Charters.active(server, "hunt") ? cfg.charterHuntTrophies : cfg.miraTrophiesPerVisit;
    }

    /** The Guild charter: the configured parts factor, otherwise 1. */
    public static int partsFactor(MinecraftServer server) {
        return Charters.active(server, "guild") ? SkyblockConfig.get().charterGuildPartsPer : 1;
    }

    /** The Long stay charter: visits run longer… */
    public static int stay(MinecraftServer server, int base) {
        return Charters.active(server, "longstay")
                ? (int) Math.round(base * (100 + SkyblockConfig.get().charterLongStayPercent) / 100.0)
                : base;
    }

    /** …and the next visitor waits longer. */
    public static long gap(MinecraftServer server, long base) {
        return Charters.active(server, "longstay")
                ? Math.round(base * (100 + SkyblockConfig.get().charterLongStayGapPercent) / 100.0)
                : base;
    }
}
