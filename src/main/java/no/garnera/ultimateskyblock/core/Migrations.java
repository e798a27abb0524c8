package no.garnera.ultimateskyblock.core;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Ordered, versioned migrations over a value.
 *
 * <p>Each step lifts a value of version k to k+1, and every step from the stored version up to the target is applied
 * in order. A value already at the target passes through untouched. A missing step is a hard error, not a default.
 */
public final class Migrations {
  private Migrations() {
  }

  /**
   * Applies the steps lifting {@code from} to {@code to}, in order. {@code steps.get(k)} upgrades a document from
   * version {@code k} to {@code k+1}, so the list is indexed by the version it leaves, not the one it arrives at.
   *
   * @param from the version the document was written at; negative values start at 0
   * @param to the version the reader expects
   * @param steps one function per version below {@code to}
   * @return the document at version {@code to}
   * @throws IllegalStateException when a step in the chain is missing
   */
  public static <T> T apply(int from, int to, T value, List<UnaryOperator<T>> steps) {
    T v = value;
    // A from of at least to applies nothing; e.g. from 1 to 3 applies steps 1 and 2.
    for (int k = Math.max(0, from); k < to; k++) {
      // Checked per step, so steps below the missing one have already run before the throw.
      if (k >= steps.size()) {
        throw new IllegalStateException("no migration from schema " + k + " to " + (k + 1));
      }
      v = steps.get(k).apply(v);
    }
    return v;
  }
}
