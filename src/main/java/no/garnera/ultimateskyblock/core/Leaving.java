package no.garnera.ultimateskyblock.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one guard on player-leaving work: a {@link ServerPlayerEvents#LEAVE} handler's throw is caught and counted
 * instead of escaping into the disconnect sequence.
 */
public final class Leaving {
  private static final Logger LOGGER = LoggerFactory.getLogger("ultimateskyblock");

  /** Failures per handler name. */
  private static final Map<String, AtomicLong> FAILURES = new ConcurrentHashMap<>();

  private Leaving() {
  }

  /**
   * Registers {@code handler} under {@code name}; its failures are counted and only the first is logged.
   */
  public static void register(String name, Consumer<ServerPlayer> handler) {
    // Caught failures never escape, so the rest of the disconnect still runs.
    Consumer<ServerPlayer> safe = guarded(name, handler,
        (who, e) -> LOGGER.error("Leave handler {} failed; the leaver is still saved and removed (later failures of it are only counted)", who, e));
    ServerPlayerEvents.LEAVE.register(safe::accept);
  }

  /**
   * Wraps {@code handler} so a {@link RuntimeException} is counted under {@code name} and only the first one is
   * passed to {@code log}.
   */
  static <T> Consumer<T> guarded(String name, Consumer<T> handler, BiConsumer<String, RuntimeException> log) {
    return value -> {
      try {
        handler.accept(value);
      } catch (RuntimeException e) {
        // Only the first failure per name is logged; it is counted across all players and for the
        // life of the process.
        if (FAILURES.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet() == 1) {
          log.accept(name, e);
        }
      }
    };
  }

  /** How often {@code name} has failed this session; zero until it fails. */
  public static long failures(String name) {
    AtomicLong count = FAILURES.get(name);
    return count == null ? 0 : count.get();
  }

  /** The handlers that have failed this session. */
  public static Set<String> failed() {
    // A snapshot copy, so callers cannot change the counts.
    return Set.copyOf(FAILURES.keySet());
  }
}
