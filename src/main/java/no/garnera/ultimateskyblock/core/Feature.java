package no.garnera.ultimateskyblock.core;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * One opt-in subsystem: a single config flag and the event handlers it owns.
 */
public interface Feature {

  /** Stable name; the config flag that toggles it is derived from it by {@link Features#flagName}. */
  String id();

  /**
   * Subscribes this feature's callbacks for the whole session.
   */
  void register();

  /** True while the owning config flag is on and the guard has not switched the feature off. */
  default boolean enabled() {
    // Resolves to Features.flag, so a feature with no config field counts as on.
    return Features.flag(id());
  }

  /** Isolation problems this feature reports for the server; empty by default. */
  default List<String> isolationProblems(MinecraftServer server) {
    return List.of();
  }

  /** Perf labels owned by the feature; empty by default. */
  default List<String> perfLabels() {
    return List.of();
  }
}
