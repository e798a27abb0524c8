package no.garnera.ultimateskyblock.hall;

/**
 * Pure day-clock rules for Hall repair.
 */
public final class HallRepairRules {

	private HallRepairRules() {}

	public static final int DAY = 24_000;
	public static final int DUSK = 12_000;
	/** Ticks between repair steps at night. */
	public static final int HAMMER_EVERY = 40;

	/** True when a day boundary lies between the two clock values. */
	public static boolean crossedDawn(long before, long now) {
		// floorDiv keeps negative clock values on the correct day; with DAY 24000, clock values
		// 23999 and 24000 cross a boundary, but 24000 and 47999 do not.
		return Math.floorDiv(now, DAY) > Math.floorDiv(before, DAY);
	}

	/** Dusk has fallen and dawn has not. */
	public static boolean night(long gameTime) {
		// For example, gameTime 36000 gives 12000 within the day, which counts as night.
		return Math.floorMod(gameTime, (long) DAY) >= DUSK;
	}

	public static boolean workStep(long gameTime, long tick) {
		return night(gameTime) && tick % HAMMER_EVERY == 0;
	}

	/**
	 * A block may be restored when it is air or matches the ruin, is not already the restored
	 * block, and holds no items.
	 */
	public static boolean mayRestore(boolean current, boolean ruin, boolean restored, boolean holdsItems) {
		// Items in the block always block a restore, whatever the block states are.
		return !holdsItems && (current || ruin) && !restored;
	}
}
