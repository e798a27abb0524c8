package no.garnera.ultimateskyblock.hardcore;

/**
 * Unrest, a wake cost that builds up over time, and the arithmetic of
 * gaining and spending it.
 */
public final class Unrest {

  /** The ceiling unrest never climbs past. */
  public static final double MAX = 100.0;

  private Unrest() {}

  /**
   * What {@code unrest} is after {@code ticks} ticks of waiting at
   * {@code perMinute}: climbs, and never past {@link #MAX}.
   */
  public static double gain(double unrest, long ticks, double perMinute) {
    // Negative unrest is lifted to 0 before gaining; 1200 ticks make a minute, so 30 ticks at 10
    // per minute add 0.25.
    return Math.min(MAX, Math.max(0, unrest) + perMinute * ticks / 1200.0);
  }

  /** Whether {@code unrest} covers {@code cost}. */
  public static boolean affords(double unrest, int cost) {
    // The small slack lets rounding from gain count as paid: 4.9999999999 still affords 5.
    return unrest + 1e-9 >= cost;
  }

  /** What is left of {@code unrest} once {@code cost} is spent. */
  public static double spend(double unrest, int cost) {
    // Never below 0, even when spending more than is held.
    return Math.max(0, unrest - cost);
  }

  /** The ticks until {@code unrest} reaches {@code cost}, at {@code perMinute}. */
  public static long ticksUntil(double unrest, int cost, double perMinute) {
    if (affords(unrest, cost)) {
      return 0;
    }
    if (perMinute <= 0) {
      // A rate of zero or less never reaches the cost, so the wait is unbounded.
      return Long.MAX_VALUE;
    }
    // Rounded up so the wait is never short: 2.5 short at 10 per minute is 300 ticks.
    return (long) Math.ceil((cost - unrest) * 1200.0 / perMinute);
  }
}
