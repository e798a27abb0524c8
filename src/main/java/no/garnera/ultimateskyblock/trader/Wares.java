package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.Grade;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.ui.page.PageBlock;

import org.jspecify.annotations.Nullable;

/**
 * What each visitor buys and sells, shown as a note page, and how much of a trader's stall a
 * player can fill from their inventory.
 */
final class Wares {

    /** How many names a list shows before counting the rest. */
    private static final int NAMED = 6;

    /** How many stall offers a page shows before counting the rest. */
    private static final int ROWS = 9;

    private Wares() {
    }

    /**
     * Shows a visitor's wares by id, or the visitor list when the id names no visitor.
     */
    static int show(ServerPlayer player, String id) {
        Persona persona = Persona.byId(id);
        // An unknown id falls back to the visitor list instead of an error.
        return persona == null ? HitchingPost.who(player) : show(player, persona);
    }

    /**
     * One visitor's wares as a note page. Null when the hitching post is not standing.
     */
    static Notes.@Nullable Note showNote(ServerPlayer player, Persona persona) {
        // Returns null before reading any server state, so callers must treat a missing post as no
        // page at all.
        if (!HitchingPost.stands(player)) return null;

        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.overworld();
        TraderState state = TraderState.get(server);

        List<PageBlock> body = new ArrayList<>();
        body.add(Pages.icon(Visitors.held(persona).getItem(), HitchingPost.heading(server, state, persona)));
        // A locked visitor shows only its introduction line; buys, sells and the live stall appear
        // only after unlocking.
        if (!state.unlocked(persona)) {
            body.add(Pages.line(Component.translatable("post.ultimateskyblock.who." + persona.id())
                    .withStyle(ChatFormatting.GRAY)));
        } else {
            LootContext context = Trades.context(player, level);
            MutableComponent text = Component.empty()
                    .append(buys(player, level, state, persona, context))
                    .append("\n").append(sells(level, state, persona, context));
            // Every visitor except PELL carries an extra grey line after its sells text.
            if (persona != Persona.PELL) {
                text.append("\n").append(Component.translatable("post.ultimateskyblock.wares." + persona.id() + ".also")
                        .withStyle(ChatFormatting.GRAY));
            }
            body.add(Pages.line(text));
            // The live stall is added only while this visitor's trader is actually present;
            // otherwise the page shows just the general wares.
            WanderingTrader docked = docked(server, state, persona);
            if (docked != null) {
                body.add(Pages.line(stall(player, docked)));
            }
        }
        return new Notes.Note("wares",
                Component.translatable("post.ultimateskyblock.wares.title", Visitors.name(persona)),
                body, Homes.wareButtons(server, persona), 1, "skyblock visitors who");
    }

    /** Opens the wares page for a visitor. */
    static int show(ServerPlayer player, Persona persona) {
        // Routes through the page system by a "wares <id>" key, the same form show(player, id)
        // accepts back.
        return VisPages.show(player, "wares " + persona.id());
    }

    /**
     * The trader entity present for this visitor, or null when none is.
     */
    private static @Nullable WanderingTrader docked(MinecraftServer server, TraderState state, Persona persona) {
        Present present = Present.find(server, persona);
        return present == null ? null : present.entity();
    }

    private static Component buys(ServerPlayer player, ServerLevel level, TraderState state, Persona persona,
            LootContext context) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return switch (persona) {
            // All board notices, and how many of the non-wanted ones the player can fill now.
            case TAMSIN -> {
                int ready = 0;
                for (TraderState.Posted posted : state.board()) {
                    // Wanted notices are left out of the ready count, though they still count
                    // toward the board total shown alongside it.
                    if (!"wanted".equals(posted.kind())
                            && HitchingPost.carried(player, posted) >= posted.count()) {
                        ready++;
                    }
                }
                yield Component.translatable("post.ultimateskyblock.wares.tamsin.buys",
                        state.board().size(), ready);
            }
            case NESS -> {
                int graded = 0;
                // Only stacks carrying a grade count, and favourites are left out, matching what
                // carried() skips for other visitors.
                for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                    if (stack.has(Grade.COMPONENT) && !Favorites.is(stack)) graded += stack.getCount();
                }
                yield Component.translatable("post.ultimateskyblock.wares.ness.buys", graded);
            }
            case MIRA -> {
                List<String> takes = new ArrayList<>(Trades.ids(level, "mira/trophies"));
                takes.addAll(Trades.ids(level, "mira/discs"));
                yield Component.translatable("post.ultimateskyblock.wares.mira.buys",
                        cfg.miraTrophiesPerVisit, cfg.miraDiscsPerVisit,
                        Beastmonger.carried(player, takes).size());
            }
            case PELL -> {
                List<Holder<VillagerTrade>> parts = Trades.tagged(level, "pell/parts");
                int carried = 0;
                for (Holder<VillagerTrade> part : parts) {
                    MerchantOffer offer = part.value().getOffer(context);
                    // Each part counts only its first cost; a part that rolls no offer adds
                    // nothing.
                    if (offer != null) carried += carried(player, offer.getItemCostA());
                }
                yield Component.translatable("post.ultimateskyblock.wares.pell.buys",
                        Tinker.kinds(level.getServer()), names(parts, context, true), carried);
            }
        };
    }

    private static Component sells(ServerLevel level, TraderState state, Persona persona, LootContext context) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return switch (persona) {
            case TAMSIN -> {
                boolean satchel = Charters.active(state, "satchel");
                // Rug card count depends on the current trader tier, read fresh from the server on
                // each page build.
                int cards = Pedlar.rugCards(level.getServer(), state, Trader.tier(level.getServer()));
                MutableComponent sells = Component.translatable("post.ultimateskyblock.wares.tamsin.sells",
                        amount(level, satchel ? "void_goods_satchel" : "void_goods", context),
                        names(Trades.tagged(level, "void_goods"), context, false),
                        cards);
                yield sells;
            }
            case NESS -> Component.translatable("post.ultimateskyblock.wares.ness.sells",
                    amount(level, "ness/goods", context),
                    names(Trades.tagged(level, "ness/goods"), context, false));
            case MIRA -> {
                List<Component> animals = new ArrayList<>();
                for (String trade : Trades.ids(level, "mira/animals")) {
                    // The animal key uses only the part after the last slash of the trade id; an
                    // id with no slash uses the whole id.
                    animals.add(Component.translatable("post.ultimateskyblock.wares.animal."
                            + trade.substring(trade.lastIndexOf('/') + 1)));
                }
                yield Component.translatable("post.ultimateskyblock.wares.mira.sells",
                        names(Trades.tagged(level, "mira/goods"), context, false),
                        Quarrels.adjust(level.getServer(), "mira_animals", cfg.miraAnimalsOffered), listed(animals));
            }
            case PELL -> Component.translatable("post.ultimateskyblock.wares.pell.sells");
        };
    }

    /**
     * How many trades the named wandering-trader trade set rolls in this context; 0 when the set
     * is missing.
     */
    private static int amount(ServerLevel level, String set, LootContext context) {
        Optional<Holder.Reference<TradeSet>> found = level.registryAccess()
                .lookupOrThrow(Registries.TRADE_SET)
                .get(ResourceKey.create(Registries.TRADE_SET, Identifier.fromNamespaceAndPath("ultimateskyblock", "wandering_trader/" + set)));
        // A trade set that is not registered yields 0 rather than failing, so a missing data entry
        // shows as zero goods.
        return found.map(s -> s.value().calculateNumberOfTrades(context)).orElse(0);
    }

    /**
     * The item names in a trade pool, once each, listed with the first {@value #NAMED} shown and
     * the rest counted.
     */
    private static Component names(List<Holder<VillagerTrade>> pool, LootContext context, boolean wants) {
        Set<String> seen = new LinkedHashSet<>();
        List<Component> names = new ArrayList<>();
        for (Holder<VillagerTrade> trade : pool) {
            MerchantOffer offer = trade.value().getOffer(context);
            // A trade that rolls no offer in this context is skipped rather than listed.
            if (offer == null) continue;
            // The side that leaves the player's hand, or the one that arrives in it.
            Component name = (wants ? offer.getCostA() : offer.getResult()).getHoverName();
            // Names are deduplicated by their rendered text, not by item, so two pool entries with
            // the same hover name show once, in first-seen order.
            if (seen.add(name.getString())) names.add(name);
        }
        return listed(names);
    }

    /** Up to {@value #NAMED} names joined by commas, with a count of any beyond that. */
    private static Component listed(List<Component> names) {
        MutableComponent list = Component.empty();
        // Commas go between names only, never before the first. With 8 names, 6 are joined and the
        // wrapper reports 2 more; with 6 or fewer the bare list is returned unwrapped.
        for (int i = 0; i < Math.min(NAMED, names.size()); i++) {
            list.append(i == 0 ? "" : ", ").append(names.get(i));
        }
        return names.size() > NAMED
                ? Component.translatable("post.ultimateskyblock.wares.more", list, names.size() - NAMED) : list;
    }

    /**
     * The trader's in-stock offers: those that take goods for emeralds first, each marked with
     * whether the player carries enough, then the rest.
     */
    private static Component stall(ServerPlayer player, WanderingTrader trader) {
        List<Component> pays = new ArrayList<>();
        List<Component> goods = new ArrayList<>();
        for (MerchantOffer offer : trader.getOffers()) {
            if (offer.isOutOfStock()) continue;
            // Only offers that hand back emeralds for non-emerald goods get a readiness mark,
            // since those are the ones the player fills from their inventory. Emerald-for-emerald
            // and purchase offers fall through to the plain goods list.
            if (pays(offer)) {
                int carried = carried(player, offer.getItemCostA());
                MutableComponent line = Component.translatable("post.ultimateskyblock.wares.line.buy",
                        counted(offer.getCostA()), counted(offer.getResult()));
                pays.add(ready(player, offer)
                        ? line.append(Component.translatable("post.ultimateskyblock.wares.enough").withStyle(ChatFormatting.GREEN))
                        : line.append(Component.translatable("post.ultimateskyblock.wares.carry", carried).withStyle(ChatFormatting.GRAY)));
            } else {
                goods.add(Component.translatable("post.ultimateskyblock.wares.line.sell",
                        counted(offer.getResult()), counted(offer.getCostA())));
            }
        }
        // Offers that buy from the player come first.
        pays.addAll(goods);

        MutableComponent text = Component.empty()
                .append(Component.translatable("post.ultimateskyblock.wares.now").withStyle(ChatFormatting.GOLD));
        // At most ROWS lines are printed; the remainder is summed in one grey line. With 12
        // in-stock offers, 9 show and the tail line reports 3 more.
        for (int i = 0; i < Math.min(ROWS, pays.size()); i++) text.append("\n").append(pays.get(i));
        if (pays.size() > ROWS) {
            text.append("\n").append(Component.translatable("post.ultimateskyblock.wares.rows_more",
                    pays.size() - ROWS).withStyle(ChatFormatting.GRAY));
        }
        return text;
    }

    /** A stack as count and name; emeralds use their own singular and plural keys. */
    private static Component counted(ItemStack stack) {
        // Emeralds get separate singular and plural keys; any other stack uses one generic
        // count-and-name key.
        if (stack.is(Items.EMERALD)) return Component.translatable(
                stack.getCount() == 1 ? "post.ultimateskyblock.wares.emerald" : "post.ultimateskyblock.wares.emeralds",
                stack.getCount());
        return Component.translatable("post.ultimateskyblock.wares.counted", stack.getCount(), stack.getHoverName());
    }

    /** An offer that takes goods and pays emeralds. */
    static boolean pays(MerchantOffer offer) {
        // Both checks are needed: an offer whose cost is also emeralds would otherwise count as
        // buying goods from the player.
        return offer.getResult().is(Items.EMERALD) && !offer.getCostA().is(Items.EMERALD);
    }

    /**
     * How many items matching the cost the player carries outside equipment slots, leaving out
     * favourites.
     */
    static int carried(ServerPlayer player, ItemCost cost) {
        int count = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            // Empty stacks are skipped explicitly before testing the cost.
            if (!stack.isEmpty() && !Favorites.is(stack) && cost.test(stack)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Whether the player carries enough for both costs of the offer.
     */
    static boolean ready(ServerPlayer player, MerchantOffer offer) {
        // Costs are measured against the player's carried count with favourites and equipment
        // slots excluded, so a favourited stack never makes an offer look ready. The second cost
        // is checked only when the offer has one; an absent second cost counts as met.
        return carried(player, offer.getItemCostA()) >= offer.getCostA().getCount()
                && (offer.getItemCostB().isEmpty()
                        || carried(player, offer.getItemCostB().get()) >= offer.getItemCostB().get().count());
    }

    /** How many in-stock offers that take goods for emeralds the player can fill now. */
    static int fillable(ServerPlayer player, List<MerchantOffer> offers) {
        int count = 0;
        for (MerchantOffer offer : offers) {
            // Out-of-stock offers never count, even when the player carries enough.
            if (pays(offer) && !offer.isOutOfStock() && ready(player, offer)) count++;
        }
        return count;
    }

}
