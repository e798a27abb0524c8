package no.garnera.ultimateskyblock.lead;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * Pure predicates behind the lead wares.
 */
public final class LeadMath {
	private LeadMath() {
	}

	/** True when this payment carries the running count across half of the lead's cost. */
	public static boolean crossedHalf(int before, int after, int costBasis) {
		// Rounds up for odd costs: a cost of 7 gives a half of 4, a cost of 8 gives 4.
		int half = (costBasis + 1) / 2;
		// True for exactly one payment in a rising run; a count that starts at or above half never
		// crosses again.
		return before < half && after >= half;
	}

	/** Whether a ware trades at all: leads enabled, the trader traded with, then the ware's own tier thresholds. */
	public static boolean wareOpen(String leadId, int bookTier, int reputationTier, boolean traded, SkyblockConfig cfg) {
		if (!cfg.leadsEnabled || !traded) {
			return false;
		}
		// Unknown lead ids never open. A per-visit base of zero closes the ware even when the tier
		// thresholds are met.
		return switch (leadId) {
			case "L-IRON-1" -> cfg.ironWareUsesPerVisit > 0
					&& bookTier >= cfg.ironWareMinBookTier
					&& reputationTier >= cfg.ironWareMinReputationTier;
			case "L-GOLD-1" -> cfg.goldWareUsesPerVisit > 0 && reputationTier >= cfg.goldWareMinReputationTier;
			default -> false;
		};
	}

	/** The per-visit budget: a base, one per reputation tier, one per bounty earned this visit, then the ceiling. 0 closes the ware. */
	public static int wareUses(String leadId, int reputationTier, int bountiesThisVisit, SkyblockConfig cfg) {
		int base;
		int cap;
		switch (leadId) {
			case "L-IRON-1" -> {
				base = cfg.ironWareUsesPerVisit;
				cap = cfg.ironWareUsesCap;
			}
			case "L-GOLD-1" -> {
				base = cfg.goldWareUsesPerVisit;
				cap = cfg.goldWareUsesCap;
			}
			default -> {
				return 0;
			}
		}
		if (base <= 0) {
			return 0;
		}
		// Negative tiers or bounty counts add nothing. Base 2, tier 3, bounties 1, cap 5 gives
		// min(6, 5) = 5.
		return Math.min(base + Math.max(0, reputationTier) + Math.max(0, bountiesThisVisit), cap);
	}
}
