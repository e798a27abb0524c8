package no.garnera.ultimateskyblock.core;

import java.util.ArrayDeque;

/**
 * Counts a feature's errors inside a sliding window of ticks for the isolated guard in {@link Features#guard}.
 * A subsystem whose tick dies keeps crashing it, so the crash rate is what switches it off - not any count since boot.
 */
public final class ErrorGate {
  private final int maxErrors;
  private final int windowTicks;
  /**
   * Error ticks, oldest first.
   */
  private final ArrayDeque<Long> stamps = new ArrayDeque<>();

  public ErrorGate(int maxErrors, int windowTicks) {
    this.maxErrors = maxErrors;
    this.windowTicks = windowTicks;
  }

  /** Records an error at {@code tick} and reports whether the rate is now over budget. */
  public boolean record(long tick) {
    stamps.addLast(tick);
    // Drops stamps at least a window old, e.g. with a window of 100 at tick 250, every stamp at
    // 150 or earlier goes.
    while (!stamps.isEmpty() && tick - stamps.peekFirst() >= windowTicks) {
      stamps.removeFirst();
    }
    // Over budget once the count reaches maxErrors; with maxErrors 0 or less the first error trips
    // it.
    return stamps.size() >= maxErrors;
  }
}
