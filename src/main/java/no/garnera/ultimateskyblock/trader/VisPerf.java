package no.garnera.ultimateskyblock.trader;

import no.garnera.ultimateskyblock.core.Perf;

/** One timed region for a Vis surface, labeled for the dump. */
public final class VisPerf {
  private VisPerf() {}

  public static void timed(String label, Runnable tick) {
    // The timer closes even when the tick throws, so the region is still recorded.
    try (Perf.Timer ignored = Perf.time(label)) {
      tick.run();
    }
  }
}
