package no.garnera.ultimateskyblock.trader;

/**
 * Villager sales in a skyblock world: emerald sales of a few cooked foods are removed there;
 * a normal world keeps every vanilla sale.
 */
public final class VillagerSales {
  /**
   * A result counts as removed only when its cost is emeralds; these items traded for other goods
   * are kept.
   */
  private static final java.util.Set<net.minecraft.world.item.Item> REMOVED = java.util.Set.of(
      net.minecraft.world.item.Items.CAKE,
      net.minecraft.world.item.Items.PUMPKIN_PIE,
      net.minecraft.world.item.Items.RABBIT_STEW);

  private VillagerSales() {}

  /** Removes the named sales from the list in a skyblock world; true if anything was cut. */
  public static boolean strip(net.minecraft.server.level.ServerLevel level,
      net.minecraft.world.item.trading.MerchantOffers offers) {
    // Outside a skyblock world the list is left untouched and false is returned.
    if (!no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(level.getServer())) {
      return false;
    }
    return offers.removeIf(offer -> offer.getCostA().is(net.minecraft.world.item.Items.EMERALD)
        && REMOVED.contains(offer.getResult().getItem()));
  }
}
