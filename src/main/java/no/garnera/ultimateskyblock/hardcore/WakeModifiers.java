package no.garnera.ultimateskyblock.hardcore;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.pact.Pacts;

import org.jspecify.annotations.Nullable;

/**
 * The open registry of wake-cost transforms: every cost goes through here,
 * so a new modifier is added as one keyed entry.
 */
public final class WakeModifiers {

  /** The cost kinds the registry transforms - one family per kind. */
  public enum Cost { TICKS, HEALTH, LEVELS }

  /** What a transform reads: the server, the reviver if any, and the ghost. */
  public record Context(MinecraftServer server, @Nullable ServerPlayer reviver, UUID ghost) {

    /** A context with a reviver on the server he is on. */
    public static Context of(ServerPlayer reviver, UUID ghost) {
      return new Context(reviver.level().getServer(), reviver, ghost);
    }
  }

  /** A multiplicative transform on a cost. */
  @FunctionalInterface
  public interface Factor {
    double apply(Context context);
  }

  /** An additive transform on the rung step. */
  @FunctionalInterface
  public interface Shift {
    int apply(Context context);
  }

  /**
   * Linked maps keep each family in registration order; as multiplication, order does not change
   * the product except through rounding.
   */
  private static final Map<Cost, Map<String, Factor>> FACTORS = new EnumMap<>(Cost.class);
  private static final Map<String, Shift> SHIFTS = new LinkedHashMap<>();

  static {
    for (Cost cost : Cost.values()) {
      FACTORS.put(cost, new LinkedHashMap<>());
    }
    factor(Cost.HEALTH, "pact_frail_hearts",
        c -> Pacts.wakeHealth(c.server()) / 4.0);
    // A reviver waking himself pays the configured share of the levels.
    factor(Cost.LEVELS, "self_wake",
        c -> c.reviver() != null && c.reviver().getUUID().equals(c.ghost())
            ? SkyblockConfig.get().selfWakeLevelsFactor : 1.0);
    shift("pact_heavy_souls", c -> Pacts.wakeRungs(c.server()));
  }

  private WakeModifiers() {}

  /** Registers a cost transform under a key. */
  public static void factor(Cost cost, String key, Factor factor) {
    FACTORS.get(cost).put(key, factor);
  }

  /** Registers a rung-step transform under a key. */
  public static void shift(String key, Shift shift) {
    SHIFTS.put(key, shift);
  }

  /** Lifts a transform again, of either kind. */
  public static void remove(String key) {
    FACTORS.values().forEach(family -> family.remove(key));
    SHIFTS.remove(key);
  }

  /** The sum of all rung shifts for {@code context}. */
  public static int rungShift(Context context) {
    return SHIFTS.values().stream().mapToInt(shift -> shift.apply(context)).sum();
  }

  /** The ticks cost, floored at {@link SkyblockConfig#wakeMinTicks} unless the base is lower. */
  public static int ticks(Context context, int base) {
    return scaled(Cost.TICKS, context, base, SkyblockConfig.get().wakeMinTicks);
  }

  /** The health cost. */
  public static int health(Context context, int base) {
    return scaled(Cost.HEALTH, context, base, 0);
  }

  /** The levels cost, floored at {@link SkyblockConfig#wakeMinLevels} unless the base is lower. */
  public static int levels(Context context, int base) {
    return scaled(Cost.LEVELS, context, base, SkyblockConfig.get().wakeMinLevels);
  }

  private static int scaled(Cost cost, Context context, int base, int floor) {
    double value = base;
    for (Factor factor : FACTORS.get(cost).values()) {
      value *= factor.apply(context);
    }
    // The floor is the base itself when the base is lower: base 3, floor 5 and factor 0.5 give 3,
    // not 5; base 10 gives 5.
    return Math.max(Math.min(base, floor), (int) Math.round(value));
  }
}
