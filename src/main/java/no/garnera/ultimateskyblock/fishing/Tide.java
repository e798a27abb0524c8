package no.garnera.ultimateskyblock.fishing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The Tide: per-angler progress toward a relic, banked while fishing and spent on a catch.
 */
public final class Tide {
	/**
	 * The server tick of each angler's last accrual, used to skip a second accrual in the same
	 * tick.
	 */
	private static final Map<UUID, Long> ROSE = new HashMap<>();
	/**
	 * Anglers whose cap is lifted until their next spend. Held only in memory, so a server restart
	 * clears it.
	 */
	private static final Set<UUID> OWED = new HashSet<>();

	private static final Map<Integer, Double> WAITS = new HashMap<>();

	/**
	 * Starts empty so the first call always clears and keys the cache.
	 */
	private static String waitsFor = "";

	private Tide() {
	}

	static void register() {
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			Tide.ROSE.clear();
			Tide.OWED.clear();
		});
	}

	/** {@link FishingRules#expectedWait} for the configured waits and the rod's lure.
	 *
	 * <p>Memoized per lure, cleared when the wait settings change.</p>
	 */
	public static double expectedWait(final int lure) {
		final SkyblockConfig cfg = SkyblockConfig.get();
		// The three wait settings make up the cache key, so changing any one of them empties the
		// memo.
		final String key = cfg.voidFishingMinWaitTicks + "/" + cfg.voidFishingMaxWaitTicks + "/" + cfg.voidFishingWaitFloor;

		if (!key.equals(Tide.waitsFor)) {
			Tide.WAITS.clear();

			Tide.waitsFor = key;
		}

		return Tide.WAITS.computeIfAbsent(lure, l -> FishingRules.expectedWait(cfg.voidFishingMinWaitTicks, cfg.voidFishingMaxWaitTicks, cfg.voidFishingWaitFloor, l));
	}

	/** The catch weights shifted by luck, none below zero. */
	public static int[] weights(final int luck) {
		final SkyblockConfig cfg = SkyblockConfig.get();

		// Each weight is base + quality × luck, floored at 0. For example, 10 + (−3 × 5) gives 0,
		// not −5.
		return new int[]{Math.max(0, cfg.junkWeight + cfg.junkQuality * luck), Math.max(0, cfg.earthWeight + cfg.earthQuality * luck), Math.max(0, cfg.lifeWeight + cfg.lifeQuality * luck), Math.max(0, cfg.salvageWeight + cfg.salvageQuality * luck)};
	}

	/** The life share of the catch weights at this luck. */
	public static double lifeShare(final int luck) {
		return FishingRules.lifeShare(Tide.weights(luck), SkyblockConfig.get().voidLifeShare);
	}

	/** The tide's rate for a rod's lure and luck. */
	public static double rate(final int lure, final int luck) {
		return FishingRules.rate(Tide.lifeShare(luck), Tide.expectedWait(lure));
	}

	/**
	 * Bank tide for the angler, at most once per server tick.
	 */
	public static void accrue(final ServerPlayer player, final int lure, final int luck) {
		final long now = player.level().getServer().getTickCount();
		// Stores the tick before checking it, so the first call in a tick banks and any later call
		// in that tick returns early.
		final Long last = Tide.ROSE.put(player.getUUID(), now);

		if (last != null && last == now) {
			return;
		}

		final SalvageState state = SalvageState.get(player.level().getServer());
		final double tide = state.tide(player.getUUID());

		// Anglers with no runs and nothing owed are capped.
		final double cap = AnglerOath.runs(player) > 0 || Tide.OWED.contains(player.getUUID()) ? Double.MAX_VALUE : SkyblockConfig.get().tideCap;

		// Tide already at or above the cap, for example banked while the cap was lifted, is kept,
		// not trimmed.
		if (tide >= cap) {
			return;
		}

		final double rate = Tide.rate(lure, luck) * Tide.rewardFactor(player);

		// An addition that would cross the cap lands exactly on it.
		state.setTide(player.getUUID(), Math.min(cap, tide + rate));
	}

	/** The reward factor for how much bait, the Surge and perks speed the current bite. */
	private static double rewardFactor(final ServerPlayer player) {
		if (player.fishing == null) {
			return 1.0;
		}

		final double speed = (Bait.of(player) == Bait.MASH ? SkyblockConfig.get().baitMashWait : 1.0) * Surge.waitFactor(player.level(), player.fishing.blockPosition()) * AnglingPerks.currentWaitFactor(player.fishing);

		return FishingRules.materialReward(speed, SkyblockConfig.get().fishingSpeedRewardCap);
	}

	/** Hand back reserved tide, if any. */
	public static void refund(final ServerPlayer player, final double reserved) {
		// Zero or a negative amount is ignored, so refund can never lower the tide.
		if (reserved > 0.0) {
			Tide.set(player, Tide.level(player) + reserved);
		}
	}

	/**
	 * Take up to one whole tide from the angler and clear what was owed.
	 *
	 * @return the amount taken
	 */
	public static double spend(final ServerPlayer player) {
		// The debt is cleared even when there is no tide to take.
		Tide.OWED.remove(player.getUUID());

		final SalvageState state = SalvageState.get(player.level().getServer());
		final double tide = state.tide(player.getUUID());
		// At most 1.0 is taken, never a negative amount. For example, 2.3 leaves 1.3, and 0.4
		// takes 0.4 and leaves 0. A negative tide is left as it is.
		final double table = Math.max(0.0, Math.min(1.0, tide));

		state.setTide(player.getUUID(), tide - table);

		return table;
	}

	/** Lift the angler's tide cap until their next spend. */
	public static void owe(final ServerPlayer player) {
		Tide.OWED.add(player.getUUID());
	}

	/** The angler's banked tide. */
	public static double level(final ServerPlayer player) {
		return SalvageState.get(player.level().getServer()).tide(player.getUUID());
	}

	public static void set(final ServerPlayer player, final double value) {
		SalvageState.get(player.level().getServer()).setTide(player.getUUID(), value);
	}

}
