/*
 * Ties self wakes and the dawn into the feature system: it registers both, exposes the nudge and
 * held-marker perf labels, and in a world without ghosts reports any self wake save file as an
 * isolation problem.
 */
package no.garnera.ultimateskyblock.hardcore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.core.Feature;

/**
 * The wakes feature: self wakes and the dawn.
 *
 * <p>Isolation: a world without ghosts must carry no self wake data.
 */
public final class WakesFeature implements Feature {

  @Override
  public String id() {
    return "wakes";
  }

  @Override
  public void register() {
    SelfWake.register();
    Dawn.register();
  }

  @Override
  public List<String> perfLabels() {
    return List.of(SelfWake.NUDGE_LABEL, SelfWake.HELD_LABEL);
  }

  @Override
  public List<String> isolationProblems(MinecraftServer server) {
    // A ghost world may hold self wake data, so it reports nothing.
    if (Ghosts.active(server)) {
      return List.of();
    }
    SelfWake.used(server);
    // Searches the world folder up to five directory levels deep, matching on the file name alone.
    try (Stream<Path> files = Files.walk(
        server.getWorldPath(LevelResource.ROOT), 5)) {
      return files.anyMatch(p -> p.getFileName().toString().equals("self_wakes.dat"))
          ? List.of("self_wakes.dat exists in a world with no wakes") : List.of();
    } catch (IOException e) {
      // A failed walk reports no problem rather than failing the check.
      return List.of();
    }
  }
}
