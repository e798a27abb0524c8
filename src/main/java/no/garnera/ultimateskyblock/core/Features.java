package no.garnera.ultimateskyblock.core;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.auto.AutoFeatures;
import no.garnera.ultimateskyblock.lead.PrgFeatures;
import no.garnera.ultimateskyblock.lore.WorldFeatures;
import no.garnera.ultimateskyblock.place.TechFeatures;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.VisFeatures;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.UxFeatures;

/**
 * Registry of opt-in subsystems: the single list every cross-cutting need joins.
 *
 * <ul>
 * <li><b>Kill switch.</b> A feature is active only while its config flag is on ({@link #flag}); a feature without
 *     a flag is treated as on.</li>
 * <li><b>Fault isolation.</b> {@link #guard} contains a feature's tick throw: it is logged at most once per 1200 ticks
 *     and the tick moves on. Once a feature throws {@link SkyblockConfig#featureGuardMaxErrors} times inside a
 *     {@link SkyblockConfig#featureGuardWindowTicks}-tick window it is switched off for the session, the failure is
 *     noted in telemetry and operators online are told.</li>
 * </ul>
 */
public final class Features {
  /**
   * Concatenation order here is the order in which features register.
   */
  public static final List<Feature> ALL = Stream.of(
          TechFeatures.ALL, AutoFeatures.ALL, PrgFeatures.ALL, WorldFeatures.ALL, VisFeatures.ALL,
          UxFeatures.ALL)
      .flatMap(Collection::stream)
      .toList();

  private static final Map<String, Field> FIELDS = new HashMap<>();
  private static final Set<String> OFF = new HashSet<>();
  private static final Map<String, ErrorGate> GATES = new HashMap<>();
  private static final Map<String, Long> LAST_LOG = new HashMap<>();

  private static MinecraftServer server;
  private static long tick;
  private static boolean registered;

  private Features() {
  }

  /** The {@link SkyblockConfig} field that toggles {@code id}: snake_case to camelCase plus an {@code Enabled} suffix. */
  public static String flagName(String id) {
    StringBuilder out = new StringBuilder();
    boolean up = false;
    // Example: "auto_smelt" gives "autoSmeltEnabled"; a repeated or trailing underscore only
    // capitalises the next letter.
    for (char c : id.toLowerCase(Locale.ROOT).toCharArray()) {
      if (c == '_') {
        up = true;
      } else {
        out.append(up ? Character.toUpperCase(c) : c);
        up = false;
      }
    }
    return out.append("Enabled").toString();
  }

  /** Whether {@code id}'s kill switch is on and {@link #guard} has not switched it off. */
  public static boolean flag(String id) {
    if (OFF.contains(id)) {
      return false;
    }
    // A missing field is cached as null, so the warning is logged once per id rather than once per
    // call.
    Field field = FIELDS.get(id);
    if (field == null && !FIELDS.containsKey(id)) {
      try {
        field = SkyblockConfig.class.getField(flagName(id));
      } catch (NoSuchFieldException e) {
        UltimateSkyblock.LOGGER.warn("Feature {} has no config flag {}; treating it as on", id, flagName(id));
      }
      FIELDS.put(id, field);
    }
    try {
      return field == null || field.getBoolean(SkyblockConfig.get());
    } catch (IllegalAccessException e) {
      return true;
    }
  }

  /** Subscribes the server-lifecycle hooks and every {@link #ALL} feature's callbacks; later calls do nothing. */
  public static void registerAll() {
    if (registered) {
      return;
    }
    registered = true;
    // The tick number is captured at tick start, so every guard throw within one tick shares one
    // stamp.
    ServerTickEvents.START_SERVER_TICK.register(s -> tick = s.getTickCount());
    ServerLifecycleEvents.SERVER_STARTED.register(s -> server = s);
    // Switch-offs, gates and the log throttle all reset when the server stops, so a new session
    // starts clean.
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
      server = null;
      OFF.clear();
      GATES.clear();
      LAST_LOG.clear();
    });
    PerfCommand.register();
    WorkQueue.register();
    TechFeatures.registerFoundations();
    AutoFeatures.registerFoundations();
    for (Feature feature : ALL) {
      feature.register();
    }
  }

  /**
   * Runs a feature's tick work so one throw cannot unwind into the server tick and down the world.
   *
   * @param job the work; it checks {@link #flag}/{@link Feature#enabled()} itself when it should be skipped
   */
  public static void guard(String id, Runnable job) {
    try {
      job.run();
    } catch (RuntimeException e) {
      SkyblockConfig cfg = SkyblockConfig.get();
      // The default sits far enough in the past that the first failure always logs without the
      // subtraction overflowing.
      long last = LAST_LOG.getOrDefault(id, Long.MIN_VALUE / 2);
      if (tick - last >= 1200) {
        LAST_LOG.put(id, tick);
        UltimateSkyblock.LOGGER.error("Feature {} failed", id, e);
      }
      // Gate limits come from the config at the first failure and stay fixed for the session.
      ErrorGate gate = GATES.computeIfAbsent(id,
          k -> new ErrorGate(cfg.featureGuardMaxErrors, cfg.featureGuardWindowTicks));
      // OFF.add is true only the first time, so telemetry and the operator notice happen once per
      // switch-off.
      if (gate.record(tick) && OFF.add(id) && server != null) {
        Telemetry.note(server, "feature_off", id, null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
          if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.feature_off", id));
          }
        }
      }
    }
  }

  /** Whether {@link #guard} has switched {@code id} off for the session. */
  public static boolean switchedOff(String id) {
    return OFF.contains(id);
  }

  /** Clears guard state between tests. */
  public static void resetGuardForTests() {
    OFF.clear();
    GATES.clear();
    LAST_LOG.clear();
  }
}
