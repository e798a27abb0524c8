/*
 * Rolls wandering trader offers from the villager trade registry and derives reshaped copies of
 * them. Trades are found by id or by tag under ultimateskyblock:wandering_trader/. Each trade is
 * rolled against a loot context built around the trader, then passed through the reshaping
 * methods, each of which builds a new offer instead of altering its input. resend then shows the
 * changed offers to a player who is already trading.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jspecify.annotations.Nullable;

/** Helpers for rolling wandering trader offers from the villager trade registry and reshaping them. */
final class Trades {
  private Trades() {}

  static TagKey<VillagerTrade> tag(String key) {
    return TagKey.create(
        Registries.VILLAGER_TRADE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "wandering_trader/" + key));
  }

  /**
   * A tag absent from the registry gives an empty list; a missing villager trade registry throws
   * from lookupOrThrow.
   */
  static List<Holder<VillagerTrade>> tagged(ServerLevel level, String key) {
    Registry<VillagerTrade> registry = level.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE);
    List<Holder<VillagerTrade>> out = new ArrayList<>();
    registry.get(tag(key)).ifPresent(set -> set.forEach(out::add));
    return out;
  }

  /** The ids of every trade under a tag. */
  static List<String> ids(ServerLevel level, String key) {
    List<String> out = new ArrayList<>();
    for (Holder<VillagerTrade> h : tagged(level, key)) {
      out.add(id(h));
    }
    return out;
  }

  /**
   * A holder bound without a registry key yields the empty string.
   */
  static String id(Holder<VillagerTrade> trade) {
    return trade.unwrapKey().map(k -> k.identifier().toString()).orElse("");
  }

  /**
   * Null both for a string that is not a valid identifier and for an id that names no registered
   * trade.
   */
  static @Nullable Holder<VillagerTrade> trade(ServerLevel level, String id) {
    var key = net.minecraft.resources.Identifier.tryParse(id);
    if (key == null) {
      return null;
    }
    Optional<Holder.Reference<VillagerTrade>> h = level.registryAccess()
        .lookupOrThrow(Registries.VILLAGER_TRADE)
        .get(ResourceKey.create(Registries.VILLAGER_TRADE, key));
    return h.orElse(null);
  }

  /**
   * Each call rolls the trade afresh, so repeated calls with one id can give different offers.
   */
  static @Nullable MerchantOffer offer(WanderingTrader trader, ServerLevel level, String id) {
    Holder<VillagerTrade> trade = trade(level, id);
    return trade == null ? null : trade.value().getOffer(context(trader, level));
  }

  /**
   * Fills the origin, this-entity and allow-additional-cost parameters, which are checked against
   * the VILLAGER_TRADE parameter set; no named random sequence is given.
   */
  static LootContext context(net.minecraft.world.entity.Entity trader, ServerLevel level) {
    return new LootContext.Builder(new LootParams.Builder(level)
        .withParameter(LootContextParams.ORIGIN, trader.position())
        .withParameter(LootContextParams.THIS_ENTITY, trader)
        .withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, net.minecraft.util.Unit.INSTANCE)
        .create(LootContextParamSets.VILLAGER_TRADE))
        .create(Optional.empty());
  }

  /**
   * Negative use counts are clamped to zero, and the result stack is copied.
   */
  static MerchantOffer used(MerchantOffer offer, int uses) {
    return new MerchantOffer(offer.getItemCostA(), offer.getItemCostB(), offer.getResult().copy(),
        Math.max(0, uses), offer.getMaxUses(), offer.getXp(), offer.getPriceMultiplier());
  }

  /** An offer with its pay scaled by the factor -- the pay, not the price, moves. */
  static MerchantOffer hot(MerchantOffer offer, double demand) {
    ItemStack base = offer.getResult().copy();
    // Subtracting 1e-9 before rounding up keeps an exact product from rising by one through
    // floating error. For example, 4 items at demand 1.5 give 6, and 3 items at 1.25 give 3.75,
    // which rounds up to 4. The count never exceeds the item's max stack size.
    base.setCount(Math.min(base.getMaxStackSize(), (int) Math.ceil(base.getCount() * demand - 1e-9)));
    return new MerchantOffer(offer.getItemCostA(), offer.getItemCostB(), base, offer.getUses(),
        offer.getMaxUses(), offer.getXp(), offer.getPriceMultiplier());
  }

  /** The first cost replaced by the given number of emeralds. */
  static MerchantOffer priced(MerchantOffer offer, int ask) {
    // The first cost's item and components are replaced, and the ask is at least one emerald.
    return new MerchantOffer(new ItemCost(Items.EMERALD, Math.max(1, ask)), offer.getItemCostB(),
        offer.getResult().copy(), offer.getUses(), offer.getMaxUses(), offer.getXp(),
        offer.getPriceMultiplier());
  }

  /**
   * Keeps the first cost's item and components and changes only the count, clamped to at least 1.
   */
  static MerchantOffer asking(MerchantOffer offer, int ask) {
    ItemCost cost = offer.getItemCostA();
    return new MerchantOffer(new ItemCost(cost.item(), Math.max(1, ask), cost.components()),
        offer.getItemCostB(), offer.getResult().copy(), offer.getUses(), offer.getMaxUses(),
        offer.getXp(), offer.getPriceMultiplier());
  }

  /** The trade's price, asked several times over. */
  static MerchantOffer scaled(MerchantOffer offer, int multiplier) {
    // A multiplier of 1 or less returns the same offer object; a cost of 3 at multiplier 4 asks
    // 12.
    return multiplier <= 1 ? offer : asking(offer, offer.getItemCostA().count() * multiplier);
  }

  /** The price held, more paid. */
  static MerchantOffer paying(MerchantOffer offer, int amount) {
    ItemStack paying = offer.getResult().copy();
    // The count is capped at the max stack size, so 60 plus 8 gives 64.
    paying.setCount(Math.min(paying.getMaxStackSize(), paying.getCount() + amount));
    return new MerchantOffer(offer.getItemCostA(), offer.getItemCostB(), paying,
        offer.getUses(), offer.getMaxUses(), offer.getXp(), offer.getPriceMultiplier());
  }

  /** A sale of the item for emeralds, with the given use limit. */
  static MerchantOffer selling(net.minecraft.world.item.ItemStack item, int ask, int maxUses) {
    // The offer starts with no uses, 1 xp and a 0.05 price multiplier; the ask and the use limit
    // are each at least 1.
    return new MerchantOffer(new ItemCost(Items.EMERALD, Math.max(1, ask)), Optional.empty(),
        item, 0, Math.max(1, maxUses), 1, 0.05f);
  }

  /**
   * Joins the item ids of the first cost and the result with '>', for example
   * minecraft:emerald>minecraft:bread; counts are ignored.
   */
  static String key(MerchantOffer offer) {
    return BuiltInRegistries.ITEM.getKey(offer.getItemCostA().item().value()) + ">"
        + BuiltInRegistries.ITEM.getKey(offer.getResult().getItem());
  }

  /** Emeralds this offer asks for, across both costs. */
  static int spent(MerchantOffer offer) {
    // The first cost comes from getCostA, which in the vanilla offer includes demand and special
    // price adjustments, while the second cost uses its base count. A non-emerald cost adds
    // nothing.
    int paid = offer.getItemCostA().item().value() == Items.EMERALD ? offer.getCostA().getCount() : 0;
    if (offer.getItemCostB().isPresent() && offer.getItemCostB().get().item().value() == Items.EMERALD) {
      paid += offer.getItemCostB().get().count();
    }
    return paid;
  }

  /** Pushes the trader's current offers to the player trading with it, if any. */
  static void resend(WanderingTrader trader) {
    // Sends the offers with villager level 1 and the restock flag false; does nothing when no
    // server player is trading.
    if (trader.getTradingPlayer() instanceof net.minecraft.server.level.ServerPlayer player) {
      player.sendMerchantOffers(player.containerMenu.containerId, trader.getOffers(), 1,
          trader.getVillagerXp(), trader.showProgressBar(), false);
    }
  }
}
