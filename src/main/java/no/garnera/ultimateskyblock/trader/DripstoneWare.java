package no.garnera.ultimateskyblock.trader;

/** How many uses of the dripstone ware to stock: the configured uses once the tier is reached,
 *  while the portal is not done and they have not been offered yet; otherwise zero. */
public final class DripstoneWare {
	private DripstoneWare() {
	}

	public static int uses(int tier, int minTier, int uses, boolean portalDone, boolean offered) {
		// A non-positive configured use count disables the ware at any tier.
		return uses > 0 && !portalDone && !offered && tier >= minTier ? uses : 0;
	}
}
