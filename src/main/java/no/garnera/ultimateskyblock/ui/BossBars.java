package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.credit.KillCredit;

import org.jspecify.annotations.Nullable;

/**
 * Boss bars for bosses, elites, quarry mobs and mob-less triggers. Every {@link Bar} either points
 * at a mob or carries a viewer test, and one end-of-server-tick pass keeps each bar's fill in step
 * with its mob, hides it once the mob is gone, and refreshes who sees it.
 */
public final class BossBars {

  /**
   * Viewer sets are recomputed every 20 ticks. Between those refreshes, only the fill changes.
   */
  private static final int REFRESH_TICKS = 20;

  /** What kind of bar it is, with the colour, overlay and client treatment that kind gets. */
  public enum Style {
    ELITE(BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10, false, false),
    BANE(BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS, false, false),
    QUARRY(BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, false, false),
    RAID(BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10, false, false),
    BOSS(BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS, false, false),
    /** The only bar that darkens the sky and plays boss music. */
    EATER(BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_6, true, true),
    /** The hearth's own bar. */
    HEARTH(BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10, false, false);

    private final BossEvent.BossBarColor colour;
    private final BossEvent.BossBarOverlay overlay;
    private final boolean fog;
    private final boolean music;

    Style(BossEvent.BossBarColor colour, BossEvent.BossBarOverlay overlay, boolean fog, boolean music) {
      this.colour = colour;
      this.overlay = overlay;
      this.fog = fog;
      this.music = music;
    }

    public BossEvent.BossBarColor colour() {
      return colour;
    }

    public BossEvent.BossBarOverlay overlay() {
      return overlay;
    }

    /** Whether the client darkens the sky while the bar shows. */
    public boolean fog() {
      return fog;
    }

    /** Whether the client plays boss music while the bar shows. */
    public boolean music() {
      return music;
    }

    /** The bar's divisions on screen; 0 for a plain progress bar. */
    public int notches() {
      // This switch covers every overlay, so adding a new overlay constant stops this from
      // compiling until it gets a case.
      return switch (overlay) {
        case PROGRESS -> 0;
        case NOTCHED_6 -> 6;
        case NOTCHED_10 -> 10;
        case NOTCHED_12 -> 12;
        case NOTCHED_20 -> 20;
      };
    }

    /** Whether spectators in range are shown this bar. */
    boolean spectators() {
      // Quarry bars are the only ones hidden from spectators. Contributors in the keep pass of
      // refresh are not tested for spectating.
      return this != QUARRY;
    }
  }

  /** What a mob's bar reaches: who may see it by being near, and who keeps it by having hit. */
  public record Ranges(int see, int keep) {}

  /** How far a bar reaches, by its style. */
  public static Ranges ranges(Style style, SkyblockConfig cfg) {
    return switch (style) {
      case ELITE -> new Ranges(cfg.eliteBarRange, cfg.eliteBarRange);
      case BANE -> new Ranges(32, 32);
      case QUARRY -> new Ranges(cfg.hunterBarRange, cfg.hunterBarRange);
      case RAID, EATER -> new Ranges(96, 96);
      // A held bar: a player who has hit the boss keeps the bar out to the wider keep range, so it
      // is not torn away at the edge of the see range.
      case BOSS -> new Ranges(cfg.bossBarRange, cfg.bossBarKeepRange);
      case HEARTH -> new Ranges(64, 64);
    };
  }

  /** One boss bar, tied to its mob so it can be hidden once the mob is gone. A bar without a mob is shown by its viewer test and hidden by its caller. */
  public static final class Bar {

    private final ServerBossEvent event;
    private final Style style;
    private final MinecraftServer server;
    /** The mob it points at, or {@code null} for a bar shown by its viewer test. */
    private final @Nullable LivingEntity mob;
    /** The test a mob-less bar picks its viewers by ({@code null} for a mob bar, whose viewers are found by range); retested on every refresh. */
    private @Nullable Predicate<ServerPlayer> who;

    private Bar(
        MinecraftServer server,
        Style style,
        Component title,
        @Nullable LivingEntity mob,
        @Nullable Predicate<ServerPlayer> who) {
      this.event =
          new ServerBossEvent(UUID.randomUUID(), title, style.colour(), style.overlay());
      // The treatment comes from the style, not the caller.
      this.event.setCreateWorldFog(style.fog());
      this.event.setPlayBossMusic(style.music());
      this.server = server;
      this.style = style;
      this.mob = mob;
      this.who = who;
    }

    public Style style() {
      return style;
    }

    /** The mob the bar is tied to, or {@code null} for a bar shown by its viewer test. */
    public @Nullable LivingEntity mob() {
      return mob;
    }

    /** Rename the bar. */
    public void title(Component title) {
      event.setName(title);
    }

    public Component title() {
      return event.getName();
    }

    /** The players the bar is shown to right now. */
    public Collection<ServerPlayer> players() {
      return event.getPlayers();
    }

    /** The bar's current fill, from 0 to 1. */
    public float progress() {
      return event.getProgress();
    }
  }

  // Every bar on the server, for the tick pass and for reading what is on screen.
  private static final List<Bar> LIVE = new ArrayList<>();
  // Players whose boss-bar hint has already been shown; cleared when the server stops.
  private static final Set<UUID> SEEN_BOSS = new HashSet<>();

  /** Where the boss bar's first-sight hint is sent; a field so a test can replace it. */
  public static BiPredicate<ServerPlayer, String> trigger = Hints::on;

  private BossBars() {}

  /** Start the tick that keeps every bar in step, and clear the bars when the server stops. */
  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(BossBars::tick);
    // One server's bars must not ride into the next.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      // A copy is used because hide removes from LIVE while the loop runs.
      for (Bar bar : List.copyOf(LIVE)) hide(bar);
      LIVE.clear();
      SEEN_BOSS.clear();
    });
  }

  /** Tie a new bar to <code>mob</code>: it stays up until the mob dies or is removed. */
  public static Bar show(ServerLevel level, LivingEntity mob, Style style, Component title) {
    // Updating now shows the bar at once instead of waiting up to REFRESH_TICKS for the next
    // refresh.
    Bar bar = new Bar(level.getServer(), style, title, mob, null);
    LIVE.add(bar);
    update(bar);
    return bar;
  }

  /**
   * Show a bar with no mob, to the players <code>viewers</code> accepts. Retire it with
   * {@link #hide}.
   */
  public static Bar show(
      ServerLevel level, Style style, Component title, Predicate<ServerPlayer> viewers) {
    Bar bar = new Bar(level.getServer(), style, title, null, viewers);
    LIVE.add(bar);
    update(bar);
    return bar;
  }

  /** Set <code>bar</code> to <code>value</code>, clamped to 0..1. */
  public static void progress(Bar bar, float value) {
    bar.event.setProgress(Mth.clamp(value, 0f, 1f));
  }

  /** Change which players a bar is shown to, and refresh it now. */
  public static void viewersOverride(Bar bar, Predicate<ServerPlayer> who) {
    bar.who = who;
    update(bar);
  }

  /** Realign <code>bar</code> with its mob now, without waiting for the next tick. */
  public static void update(Bar bar) {
    LivingEntity mob = bar.mob;
    if (mob != null) bar.event.setProgress(health(mob));
    refresh(bar);
  }

  /** Take <code>bar</code> down. A bar that is only removed from the list stays painted for its viewers. */
  public static void hide(Bar bar) {
    // Viewers are removed before the bar leaves LIVE, because no later pass would ever reach it.
    bar.event.removeAllPlayers();
    bar.event.setVisible(false);
    LIVE.remove(bar);
  }

  /** Every bar currently up. */
  public static List<Bar> live() {
    return List.copyOf(LIVE);
  }

  private static float health(LivingEntity mob) {
    // Dividing by at least 1 guards against a max health of zero. For example, 30 of 120 gives
    // 0.25, and the clamp catches health above max.
    return Mth.clamp(mob.getHealth() / Math.max(1f, mob.getMaxHealth()), 0f, 1f);
  }

  private static void tick(MinecraftServer server) {
    // Flushed every tick, whether or not any bar is up.
    BossOddsSync.flush(server);
    // The flush above runs even when there are no bars, so this early return has to come after it.
    if (LIVE.isEmpty()) return;
    // The fill is updated every tick; the viewer refresh runs once every REFRESH_TICKS.
    try (Perf.Timer ignored = Perf.time("bossbars.tick")) {
      // The refresh happens only on ticks that are a multiple of 20, measured from the server's
      // tick count and not from when the bar was made.
      boolean refresh = server.getTickCount() % REFRESH_TICKS == 0;
      // A copy is used because hide removes bars from LIVE during the loop.
      for (Bar bar : List.copyOf(LIVE)) {
        LivingEntity mob = bar.mob;
        if (mob != null) {
          if (mob.isRemoved() || !mob.isAlive()) {
            hide(bar);
            continue;
          }
          // The health fill has to keep up with the fight.
          bar.event.setProgress(health(mob));
        }
        if (refresh) refresh(bar);
      }
    }
  }

  private static void refresh(Bar bar) {
    Set<ServerPlayer> near = new HashSet<>();
    LivingEntity mob = bar.mob;
    Predicate<ServerPlayer> who = bar.who;
    if (who != null) {
      // A bar with a viewer test is shown by that test, not by range.
      for (ServerPlayer player : bar.server.getPlayerList().getPlayers()) {
        // Fake players never count as viewers, in any of the passes.
        if (player instanceof FakePlayer) continue;
        if (who.test(player)) near.add(player);
      }
    } else if (mob != null) {
      if (mob.level() instanceof ServerLevel level) {
        Ranges ranges = ranges(bar.style, SkyblockConfig.get());
        // Squared distances avoid a square root. A range of 32 compares against 1024.
        double see = (double) ranges.see() * ranges.see();
        for (ServerPlayer player : bar.server.getPlayerList().getPlayers()) {
          if (player instanceof FakePlayer) continue;
          if (player.level() != level) continue;
          // Styles that exclude spectators skip them here.
          if (!bar.style.spectators() && player.isSpectator()) continue;
          if (player.distanceToSqr(mob) <= see) near.add(player);
        }
        // The keep pass runs only when keep is wider than see, which in the ranges table is only
        // the BOSS style. It uses the elite contributor window whatever the style.
        if (ranges.keep() > ranges.see()) {
          double keep = (double) ranges.keep() * ranges.keep();
          for (UUID id : KillCredit.contributors(
              mob, SkyblockConfig.get().eliteContributorTicks)) {
            ServerPlayer player = bar.server.getPlayerList().getPlayer(id);
            if (player == null || player instanceof FakePlayer) continue;
            if (player.level() != level) continue;
            if (player.distanceToSqr(mob) <= keep) near.add(player);
          }
        }
      }
    }
    // Drop viewers who are no longer near, then add the new ones.
    for (ServerPlayer player : List.copyOf(bar.event.getPlayers())) {
      if (!near.contains(player)) bar.event.removePlayer(player);
    }
    for (ServerPlayer player : near) {
      if (!bar.event.getPlayers().contains(player)) {
        bar.event.addPlayer(player);
        // The boss-bar hint, once per player, on first sight of a boss bar.
        if (bar.style == Style.BOSS && !SEEN_BOSS.contains(player.getUUID())
            && trigger.test(player, "boss_bar_shown")) {
          SEEN_BOSS.add(player.getUUID());
        }
        // Seeing a boss's bar counts as having seen the boss.
        if (bar.style == Style.BOSS && mob != null) {
          // This runs every time a player is newly added to a boss bar, not just the first time.
          Bosses.of(mob).ifPresent(bossId -> Hints.sawBoss(player, bossId));
        }
      }
    }
  }

}
