/*
 * Declares the Vis features as one list, each pairing a registration step, the perf labels its
 * tick reports and an isolation check. An isolation check reads the server's saved visitor or Hall
 * state and returns one message per kind of Vis data found there. It does this only in a normal
 * world; in a skyblock world every VisFeature check returns an empty list. A missing saved state
 * counts as nothing saved.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallPlacer;
import no.garnera.ultimateskyblock.hall.HallRun;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.hall.HallStateData;

/**
 * The Vis surfaces, each describing itself: what registers it, which labels its tick emits,
 * and which of its saved state must not be present in a normal world.
 */
public final class VisFeatures {
  /**
   * Mixes VisFeature records with the separate HomesFeature. Favours and bundles register nothing
   * and carry no labels, yet still check isolation. The hall, festivals, allays and defence
   * entries name their tick labels; defence has two.
   */
  public static final List<no.garnera.ultimateskyblock.core.Feature> ALL = List.of(
      new VisFeature("favours", () -> {}, List.of(),
          server -> normalWorld(server) ? favoursIn(server) : List.of()),
      new no.garnera.ultimateskyblock.home.HomesFeature(),
      new VisFeature("charters", VisFeatures::registerCharters, List.of(),
          server -> normalWorld(server) ? chartersIn(server) : List.of()),
      new VisFeature("regard", VisFeatures::registerRegard, List.of(),
          server -> normalWorld(server) ? regardIn(server) : List.of()),
      new VisFeature("hall", VisFeatures::registerHall, List.of("hall.tick"),
          server -> normalWorld(server) ? hallIn(server) : List.of()),
      new VisFeature("festivals", no.garnera.ultimateskyblock.festival.Festivals::register,
          List.of("festivals.tick"),
          server -> normalWorld(server) ? festivalsIn(server) : List.of()),
      new VisFeature("allays", no.garnera.ultimateskyblock.hall.HallAllays::register,
          List.of("allays.tick"),
          server -> normalWorld(server) ? allaysIn(server) : List.of()),
      new VisFeature("bundles", () -> {}, List.of(),
          server -> normalWorld(server) ? bundlesIn(server) : List.of()),
      new VisFeature("defence", no.garnera.ultimateskyblock.hall.HallDefence::register,
          List.of("defence.tick", "defence.active"),
          server -> normalWorld(server) ? defenceIn(server) : List.of()));

  private VisFeatures() {}

  /**
   * The skyblock flag is read from the server as a whole, not from any one level.
   */
  private static boolean normalWorld(MinecraftServer server) {
    return !no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server);
  }

  /**
   * Charter registration runs before its hooks, and both run as the single charters step.
   */
  private static void registerCharters() {
    Charters.register();
    Charters.registerHooks();
  }

  private static void registerRegard() {
    Regard.register();
    Scenes.register();
    Quarrels.register();
    VisitorLedger.register();
  }

  private static void registerHall() {
    HallPlacer.register();
    Hall.register();
    no.garnera.ultimateskyblock.hall.HallChest.register();
  }

  /**
   * Null when the data storage holds no visitors state yet; every caller treats null as nothing
   * saved, and hall below works the same way.
   */
  private static VisitorsData visitors(MinecraftServer server) {
    VisitorsState state = server.getDataStorage().get(VisitorsState.TYPE);
    return state == null ? null : state.data();
  }

  private static HallStateData hall(MinecraftServer server) {
    HallState state = server.getDataStorage().get(HallState.TYPE);
    return state == null ? null : state.data();
  }

  private static List<String> favoursIn(MinecraftServer server) {
    VisitorsData data = visitors(server);
    return data == null || data.visit().favours().isEmpty()
        ? List.of() : List.of("a favour is marked taken in a normal world");
  }

  /**
   * Public, unlike the other checks, and with no normal-world test here. Each saved home adds its
   * own line and any pending ask adds one more, so two homes and one ask give three lines.
   */
  public static List<String> homesIn(MinecraftServer server) {
    List<String> out = new java.util.ArrayList<>();
    VisitorsData data = visitors(server);
    if (data != null) {
      data.homes().forEach((persona, home) -> out.add("a home of " + persona + " exists in a normal world"));
      if (!data.asked().isEmpty()) {
        out.add("a visitor has asked for a home in a normal world");
      }
    }
    return out;
  }

  private static List<String> chartersIn(MinecraftServer server) {
    VisitorsData data = visitors(server);
    // Reports a single message whether the saved data is hooks, hung charters or both.
    return data == null || (data.hooks().isEmpty() && data.charters().everHung().isEmpty())
        ? List.of() : List.of("a charter hook or a hung charter is saved in a normal world");
  }

  private static List<String> regardIn(MinecraftServer server) {
    VisitorsData data = visitors(server);
    if (data == null) {
      return List.of();
    }
    List<String> out = new java.util.ArrayList<>();
    // Gives up to two messages: one for regard or scenes, one for a patron or quarrels.
    if (!data.regard().isEmpty() || !data.scenesSeen().isEmpty() || !data.scenesQueued().isEmpty()) {
      out.add("regard or a scene is saved in a normal world");
    }
    if (!data.patron().isEmpty() || !data.quarrels().isEmpty()) {
      out.add("a patron or a quarrel is saved in a normal world");
    }
    return out;
  }

  private static List<String> hallIn(MinecraftServer server) {
    HallStateData data = hall(server);
    // The Hall counts as saved when it is placed, has pending entries or has restored rooms; any
    // one of these is enough.
    return data == null || (!data.placed() && data.pending().isEmpty() && data.restored().isEmpty())
        ? List.of() : List.of("the Hall is placed or a room is restored in a normal world");
  }

  private static List<String> festivalsIn(MinecraftServer server) {
    HallStateData data = hall(server);
    return data == null || data.bests().isEmpty()
        ? List.of() : List.of("a festival best is saved in a normal world");
  }

  private static List<String> allaysIn(MinecraftServer server) {
    HallStateData data = hall(server);
    return data == null || data.run().allays().isEmpty()
        ? List.of() : List.of("a Hall allay is saved in a normal world");
  }

  private static List<String> bundlesIn(MinecraftServer server) {
    HallStateData data = hall(server);
    return data == null || (data.run().sets().isEmpty() && data.run().gifts().isEmpty())
        ? List.of() : List.of("a drawn bundle set or a gift is saved in a normal world");
  }

  private static List<String> defenceIn(MinecraftServer server) {
    HallStateData data = hall(server);
    // A saved night other than NONE, or any nonzero failed count, is reported as a repair night.
    return data == null || (data.run().night().equals(HallRun.Night.NONE) && data.run().failed() == 0)
        ? List.of() : List.of("a repair night is saved in a normal world");
  }
}
