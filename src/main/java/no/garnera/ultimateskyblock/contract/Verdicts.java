package no.garnera.ultimateskyblock.contract;

/** Pure verdict math: payouts and the dusk rule. */
public final class Verdicts {
  /**
   * Night begins at tick 13000 of the 24000-tick day.
   */
  private static final int DUSK = 13000;
  private static final int DAY = 24000;

  private Verdicts() {
  }

  public enum Outcome {
    TRUTH, LIE, KILLED, SPARED
  }

  /** What closing one charge pays: marks, reputation and bestiary halves, and the word it closes by. */
  public record Payout(int marks, int reputation, int halves, String word) {
  }

  /**
   * @param marks the config's {@code noticeMarks} per outcome: lie, truth, killed, spared
   * @param truthReputation reputation given on truth
   * @param sparedReputation reputation given on sparing
   * @param truthHalves bestiary credit on truth
   * @param sparedHalves keeper bestiary credit on sparing
   */
  public static Payout payout(Outcome outcome, int[] marks, int truthReputation, int sparedReputation,
      int truthHalves, int sparedHalves) {
    // marks must hold at least four entries ordered lie, truth, killed, spared, or this throws.
    return switch (outcome) {
      case TRUTH -> new Payout(marks[1], truthReputation, truthHalves, "truth");
      case LIE -> new Payout(marks[0], 0, 0, "lie");
      case KILLED -> new Payout(marks[2], 0, 0, "killed");
      case SPARED -> new Payout(marks[3], sparedReputation, sparedHalves, "spared");
    };
  }

  /** The culprit may rise only at night, beside the crew, with the festival and the valley clear of it, and only if it is not already alive. */
  public static boolean culpritMayRise(long dayTime, boolean crewNear, boolean festival, boolean valley,
      boolean alive) {
    // floorMod keeps negative clock values in [0, 24000), e.g. -1000 gives 23000, which is night.
    return Math.floorMod(dayTime, DAY) >= DUSK && crewNear && !festival && !valley && !alive;
  }
}
