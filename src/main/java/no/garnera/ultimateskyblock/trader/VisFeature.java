package no.garnera.ultimateskyblock.trader;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/** A Vis surface in the registry: its name, its wiring, its perf labels and isolation check. */
public record VisFeature(
    String id,
    Runnable registration,
    List<String> labels,
    Function<MinecraftServer, List<String>> isolation) implements no.garnera.ultimateskyblock.core.Feature {
  @Override
  public void register() {
    // Registration is whatever the runnable does; features built with an empty runnable register
    // nothing here.
    registration.run();
  }

  @Override
  public List<String> perfLabels() {
    return labels;
  }

  @Override
  public List<String> isolationProblems(MinecraftServer server) {
    return isolation.apply(server);
  }
}
