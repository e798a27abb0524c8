/*
 * Builds a wandering trader's stock for one visit into a Stall, then keeps the rare "rug" cards
 * and lost-and-found lines in step as items are bought, redrawn or left unsold. compose is the
 * entry point: castaway visits get bounties, castaway goods, the sapling set and one rug card,
 * while normal visits stack goods, favour lines, wilds goods, rares, ledger returns, larder,
 * leads, a wanted note and charters in that order. Cards come from Deck and returned items from
 * VoidLedger, and both are recorded in the Stall and later in the TraderState.Visit. boughtCard,
 * relay and leave use that record to put unbought cards back in the deck and restore unsold ledger
 * items.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ambition.RuleChanges;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.lead.Leads;
import no.garnera.ultimateskyblock.lore.IsletMaps;
import no.garnera.ultimateskyblock.mixin.AbstractVillagerInvoker;
import no.garnera.ultimateskyblock.team.TeamState;

final class Pedlar {
    private static final String NS = "ultimateskyblock";
    /**
     * Trade key that is looked up in the sinks' "first" set; once it is present, ice no longer
     * counts as wanted for the ice pity.
     */
    private static final String ICE_KEY = "minecraft:emerald>minecraft:ice";

    /**
     * Number of rare cards on the rug: the early count while tier is below 3 and the satchel
     * charter is off, otherwise the late count, both passed through Quarrels.adjust under
     * "rug_cards".
     */
    static int rugCards(MinecraftServer server, TraderState state, int tier) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return Quarrels.adjust(
            server,
            "rug_cards",
            tier < 3 && !Charters.active(state, "satchel") ? cfg.rugCards : cfg.rugCardsLate
        );
    }

    private Pedlar() {
    }

    static void compose(
        WanderingTrader trader,
        ServerLevel level,
        TraderState state,
        Stall s,
        int tier,
        boolean castaway,
        boolean rares
    ) {
        SkyblockConfig.get();

        // Castaway visits return early and skip every later line; their rug gets one card at tier
        // 0, with no punch card, no pinned card and no forced map.
        if (castaway) {
            for (MerchantOffer bounty : set(trader, level, "castaway_bounties")) {
                s.bounty(bounty, null, false);
            }
            set(trader, level, "castaway_goods").forEach(o -> s.add(foresterIce(level.getServer(), o)));
            set(trader, level, "castaway_sapling").forEach(s::add);
            rug(trader, level, state, s, 0, 1, true, false);
            return;
        }

        // With the satchel charter, a different goods set is loaded, and each offer is repriced
        // from its emerald count by CharterEffects.goodsPrice.
        List<MerchantOffer> goods = set(trader, level, Charters.active(state, "satchel") ? "void_goods_satchel" : "void_goods");
        // The ice pity runs only for the docked current trader, because it reads and writes the
        // shared iceMissed counter in TraderState.
        if (Trader.isCurrent(level.getServer(), trader)) {
            goods = icePity(trader, level, state, goods);
        }
        goods.forEach(o -> s.add(
            Charters.active(state, "satchel")
                ? Trades.priced(o, CharterEffects.goodsPrice(level.getServer(), o.getCostA().getCount()))
                : o
        ));

        dripstoneLine(trader, level, tier, s);
        isletMapLine(trader, level, state, tier, castaway, s);

        if (Charters.active(state, "wilds")) {
            String group = Charters.wilds(level.getServer(), state);
            if (group != null) {
                set(trader, level, "wilds/" + group).forEach(s::add);
            }
        }

        if (rares) {
            rug(trader, level, state, s, tier, rugCards(level.getServer(), state, tier), false, true);
        }

        lostAndFound(level.getServer(), s);

        Larder.lay(trader, level, s);
        for (String lead : new String[]{"L-IRON-1", "L-GOLD-1"}) {
            int uses = Leads.open(level.getServer(), lead) ? Leads.uses(level.getServer(), lead, trader) : 0;
            if (uses > 0) {
                MerchantOffer ware = Trades.offer(trader, level, "ultimateskyblock:wandering_trader/" + Leads.tradePath(lead));
                if (ware != null) {
                    s.line(Leads.withUses(ware, uses), "lead");
                }
            }
        }

        if (state.sinks().pinned().isEmpty() && !state.sinks().seen().isEmpty()) {
            MerchantOffer note = Trades.offer(trader, level, "ultimateskyblock:wandering_trader/tamsin/wanted_note");
            if (note != null) {
                s.line(note, "note");
            }
        }

        Charters.lay(trader, level, state, s);
    }

    private static MerchantOffer foresterIce(MinecraftServer server, MerchantOffer offer) {
        if (offer.getResult().is(Items.ICE) && RuleChanges.active(server, "foresters_chest")) {
            return Trades.priced(offer, VisitorOrder.param(server, "foresters_chest", "castaway_ice_price", 1));
        }
        return offer;
    }

    /**
     * Tracks, through IcePity.next, how many visits wanted ice without it being offered, and
     * stores the new count even when nothing is swapped. When the step says carry, the last goods
     * offer is replaced by the ice trade, so the number of goods stays the same. Goods come back
     * unchanged when favours are off, the pity threshold is zero or less, the ice trade set yields
     * nothing, or the goods list is empty.
     */
    private static List<MerchantOffer> icePity(
        WanderingTrader trader,
        ServerLevel level,
        TraderState state,
        List<MerchantOffer> goods
    ) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.favoursEnabled || cfg.tamsinIcePityVisits <= 0) {
            return goods;
        }
        MerchantOffer ice = Trades.offer(trader, level, "ultimateskyblock:wandering_trader/void/ice");
        if (ice == null) {
            return goods;
        }
        boolean offered = goods.stream().anyMatch(o -> o.getResult().is(Items.ICE));
        boolean wanted = !state.sinks().first().contains(ICE_KEY);
        IcePity.Step step = IcePity.next(state.iceMissed(), offered, wanted, cfg.tamsinIcePityVisits);
        state.setIceMissed(step.missed());
        if (step.carry() && !goods.isEmpty()) {
            // The swap is made on a copy, so the list passed in stays as it was.
            List<MerchantOffer> out = new ArrayList<>(goods);
            out.set(out.size() - 1, ice);
            return out;
        }
        return goods;
    }

    private static void dripstoneLine(WanderingTrader trader, ServerLevel level, int tier, Stall s) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.favoursEnabled) {
            return;
        }
        boolean portalDone = TeamState.get(level.getServer()).distinct("advancements")
            .contains("ultimateskyblock:challenges/t3/portal_to_nowhere");
        boolean offered = trader.getOffers().stream().anyMatch(o -> o.getResult().is(Items.POINTED_DRIPSTONE));
        // The use count comes from the reputation tier, the config minimum and per-visit uses, the
        // portal challenge advancement, and whether the trader already sells pointed dripstone.
        int uses = DripstoneWare.uses(
            tier,
            cfg.dripstoneWareMinReputationTier,
            cfg.dripstoneWareUsesPerVisit,
            portalDone,
            offered
        );
        if (uses <= 0) {
            return;
        }
        MerchantOffer line = Trades.offer(trader, level, "minecraft:wandering_trader/emerald_pointed_dripstone");
        if (line != null) {
            // Marks the line as partly used so that only `uses` remain; for example, 12 max uses
            // and 3 allowed gives 9 used. Math.max keeps the used count at zero when uses exceeds
            // the maximum.
            s.add(Trades.used(line, Math.max(0, line.getMaxUses() - uses)));
        }
    }

    private static void isletMapLine(
        WanderingTrader trader,
        ServerLevel level,
        TraderState state,
        int tier,
        boolean castaway,
        Stall s
    ) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // mapLine is first called with the map treated as non-empty, as a cheap check before a map
        // is built, and then called again with the real emptiness of the map.
        if (!cfg.favoursEnabled || WareRules.mapLine(tier, cfg.isletMapMinStanding, cfg.isletMapUsesPerVisit, castaway, false) <= 0) {
            return;
        }
        GlobalPos post = state.post();
        // The map is centred on the hitching post when the post is in this dimension, otherwise on
        // the trader's own position.
        BlockPos from = post != null && post.dimension() == level.dimension()
            ? post.pos() : trader.blockPosition();
        ItemStack map = IsletMaps.make(level, from, null, 1, "trade");
        int uses = WareRules.mapLine(tier, cfg.isletMapMinStanding, cfg.isletMapUsesPerVisit, castaway, map.isEmpty());
        if (uses > 0) {
            // The line label is ISLET_LINE plus the islet kind, for example "islet_map:" followed
            // by the kind text.
            s.line(Trades.selling(map, cfg.isletMapEmeralds, uses), ISLET_LINE + isletKind(map));
        }
    }

    static final String ISLET_LINE = "islet_map:";

    /**
     * Reads the item name; if it is translatable and its first argument is itself a translatable
     * component, returns the part of that inner key after the last dot ("a.b.c" gives "c", and a
     * key with no dot is returned whole). Any other shape gives "islet".
     */
    static String isletKind(ItemStack map) {
        Component name = map.get(DataComponents.ITEM_NAME);
        if (name != null && name.getContents() instanceof TranslatableContents contents
            && contents.getArgs().length > 0 && contents.getArgs()[0] instanceof Component arg
            && arg.getContents() instanceof TranslatableContents inner) {
            String key = inner.getKey();
            return key.substring(key.lastIndexOf('.') + 1);
        }
        return "islet";
    }

    /**
     * Fills a fresh MerchantOffers from the trade set "ultimateskyblock:wandering_trader/<path>"
     * through the mixin invoker and returns it as a mutable list.
     */
    static List<MerchantOffer> set(WanderingTrader trader, ServerLevel level, String path) {
        MerchantOffers offers = new MerchantOffers();
        ((AbstractVillagerInvoker) trader).ultimateskyblock$addOffersFromTradeSet(
            level,
            offers,
            ResourceKey.create(
                Registries.TRADE_SET,
                Identifier.fromNamespaceAndPath(NS, "wandering_trader/" + path)
            )
        );
        return new ArrayList<>(offers);
    }

    /**
     * Lays rare cards into s.rug up to count. A pinned card is drawn first, then a forced outpost
     * map, then ordinary deck draws.
     */
    private static void rug(
        WanderingTrader trader,
        ServerLevel level,
        TraderState state,
        Stall s,
        int tier,
        int count,
        boolean castaway,
        boolean mapFirst
    ) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Once enough stamps are collected (non-castaway only), the stall becomes a punch stall
        // and the rug grows to at least punchPickDepth cards.
        if (!castaway && state.sinks().stamps() >= cfg.punchCardSize) {
            s.punch = true;
            count = Math.max(count, cfg.punchPickDepth);
        }
        // Castaway visits ignore the pinned card. A non-castaway pin is taken out of the deck and
        // cleared from state here, and is re-pinned below only if it cannot be laid yet.
        String pinned = castaway ? "" : state.sinks().pinned();
        if (!pinned.isEmpty()) {
            Deck.take(state, pinned);
            state.setPinned("");
        }
        // The outpost map is forced only when nothing is pinned, mapFirst is set and MapFirst.due
        // agrees; taking it here records it as a first trade.
        String first = pinned.isEmpty() && mapFirst && MapFirst.due(
            cfg.favoursEnabled,
            castaway,
            tier,
            state.sinks().first(),
            state.sinks().seen().containsKey("ultimateskyblock:wandering_trader/rare/outpost_map")
        ) ? "ultimateskyblock:wandering_trader/rare/outpost_map" : "";
        if (!first.isEmpty()) {
            Deck.take(state, first);
            state.firstTrade("card-first:ultimateskyblock:wandering_trader/rare/outpost_map");
        }
        // Draw until the rug is full, giving up after four tries per wanted card
        for (int attempt = 0; s.rug.size() < count && attempt < count * 4; attempt++) {
            // pin is read before pinned and first are cleared, so only the first attempt can use
            // them, and later attempts draw from the deck. For example, a count of 3 allows up to
            // 12 attempts.
            boolean pin = !pinned.isEmpty();
            String card = pin ? pinned : !first.isEmpty() ? first : Deck.draw(level, state, tier);
            pinned = "";
            first = "";
            if (card == null) {
                break;
            }
            MerchantOffer offer = MapCards.laying(() -> Trades.offer(trader, level, card));
            // A pinned card whose offer is not ready while a map card is pending stays pinned for
            // a later visit. Any other failed card goes back to the deck.
            if (offer == null && pin && MapCards.pending()) {
                state.setPinned(card);
            } else if (offer == null) {
                Deck.giveBack(state, card);
            } else {
                s.rare(offer, card, true);
                state.see(card, nameKey(offer.getResult()));
            }
        }
    }

    /**
     * Swaps the unbought rug cards of a present trader for fresh draws: each unbought rug offer is
     * put out of stock and its card returned, then the same number of new cards are drawn without
     * a forced map. The new offers are appended to the trader's list, so their indices start at
     * the current size; with 10 offers and two cards, the new indices are 10 and 11. The visit is
     * then saved with the new rares and rug, and the offers are resent.
     */
    static void relay(Present tamsin, ServerLevel level, TraderState state) {
        WanderingTrader trader = tamsin.entity();
        TraderState.Visit visit = tamsin.visit(state);
        MerchantOffers offers = trader.getOffers();
        Map<String, String> rares = new HashMap<>(visit.rares());
        for (int index : visit.rug()) {
            String unbought = rares.remove(Integer.toString(index));
            if (unbought != null) {
                // The index is checked because the stored visit may point past the trader's
                // current offer list.
                if (index < offers.size()) {
                    offers.get(index).setToOutOfStock();
                }
                Deck.giveBack(state, unbought);
            }
        }
        Stall s = new Stall();
        rug(trader, level, state, s, Trader.tier(level.getServer()), visit.rug().size(), false, false);
        List<Integer> rug = new ArrayList<>();
        for (int i = 0; i < s.offers.size(); i++) {
            int at = offers.size();
            offers.add(s.offers.get(i));
            String card = s.rares.get(Integer.toString(i));
            // Only stall offers that carry a card are tracked in rares and the rug; other offers
            // are appended untracked.
            if (card != null) {
                rares.put(Integer.toString(at), card);
                rug.add(at);
            }
        }
        tamsin.setVisit(state, visit.withRares(rares).withRug(rug));
        Trades.resend(trader);
    }

    /**
     * Uses the translation key of the item-name component when it is translatable, and otherwise
     * the item's description id.
     */
    static String nameKey(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        if (name != null && name.getContents() instanceof TranslatableContents translatable) {
            return translatable.getKey();
        }
        return stack.getItem().getDescriptionId();
    }

    /**
     * Removes the bought index from rares. If the bought offer was on the rug, every other
     * unbought rug card is put out of stock and returned to the deck, so buying one rug card
     * closes the rest; a punch visit also resets the stamps to 0, and the offers are resent. A
     * repeatable card goes back to the deck even after purchase.
     */
    static TraderState.Visit boughtCard(
        WanderingTrader trader,
        ServerLevel level,
        TraderState state,
        TraderState.Visit visit,
        int index,
        String card
    ) {
        Map<String, String> rares = new HashMap<>(visit.rares());
        rares.remove(Integer.toString(index));
        if (visit.rug().contains(index)) {
            MerchantOffers offers = trader.getOffers();
            for (int other : visit.rug()) {
                String unbought = rares.remove(Integer.toString(other));
                if (other != index && unbought != null) {
                    if (other < offers.size()) {
                        offers.get(other).setToOutOfStock();
                    }
                    Deck.giveBack(state, unbought);
                }
            }
            if (visit.punch()) {
                state.setStamps(0);
            }
            Trades.resend(trader);
        }
        if (Deck.repeatable(level, card)) {
            Deck.giveBack(state, card);
        }
        return visit.withRares(rares);
    }

    private static void lostAndFound(MinecraftServer server, Stall s) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.lostAndFound) {
            return;
        }
        VoidLedger ledger = VoidLedger.get(server);
        List<VoidLedger.Entry> chosen = new ArrayList<>();
        // Two passes fill up to lostFoundPerVisit entries, valuable ones first and then the rest,
        // in ledger order. For example, with a limit of 3, 2 valuable and 5 plain entries, both
        // valuable entries and the first plain one are chosen.
        for (boolean valuable : new boolean[]{true, false}) {
            for (VoidLedger.Entry entry : ledger.entries()) {
                if (chosen.size() >= cfg.lostFoundPerVisit) {
                    break;
                }
                if (VoidLedger.valuable(entry.stack()) == valuable) {
                    chosen.add(entry);
                }
            }
        }
        // The chosen entries are then sorted oldest first, so the lines appear in time order
        // rather than by value.
        chosen.sort(Comparator.comparingLong(VoidLedger.Entry::time));
        for (VoidLedger.Entry entry : chosen) {
            ItemStack back = ledger.take(entry);
            if (back.isEmpty()) {
                continue;
            }
            // The label uses the size of s.lost before the add, so "lost:n" matches the entry's
            // index in s.lost, which leave relies on. Entries whose take comes back empty get no
            // line and no index.
            s.line(Trades.selling(back, price(back), 1), "lost:" + s.lost.size());
            s.lost.add(entry);
        }
    }

    static int price(ItemStack stack) {
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean dear = stack.isEnchanted()
            || stack.has(DataComponents.STORED_ENCHANTMENTS)
            || stack.has(DataComponents.CUSTOM_NAME);
        // Enchanted items, books with stored enchantments and renamed items use the valuable
        // price; the result is at least 1 emerald even when the config is zero or negative.
        return Math.max(1, dear ? cfg.lostFoundPriceValuable : cfg.lostFoundPrice);
    }

    static TraderState.Visit boughtLost(TraderState.Visit visit, int index) {
        Map<String, String> lines = new HashMap<>(visit.lines());
        // Dropping the line means leave will not restore this item to the ledger.
        lines.remove(Integer.toString(index));
        return visit.withLines(lines);
    }

    /**
     * Restores to the ledger every lost-and-found item whose "lost:i" line is still in the visit,
     * that is, items not bought. Indices outside the lost list are skipped, and a non-numeric
     * suffix makes parseInt throw.
     */
    static void leave(MinecraftServer server, TraderState.Visit visit) {
        VoidLedger ledger = VoidLedger.get(server);
        for (String line : visit.lines().values()) {
            if (line.startsWith("lost:")) {
                int i = Integer.parseInt(line.substring("lost:".length()));
                if (i >= 0 && i < visit.lost().size()) {
                    ledger.restore(visit.lost().get(i));
                }
            }
        }
    }
}
