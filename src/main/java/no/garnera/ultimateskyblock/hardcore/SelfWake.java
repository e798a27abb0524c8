package no.garnera.ultimateskyblock.hardcore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Wakes a player lays for himself on a bed: whether he may, what it costs,
 * and what becomes of the keep when he dies or rises.
 */
public final class SelfWake {

  /** The keeper id a self-laid keep carries. */
  public static final String YOURSELF = "yourself";

  /** The perf labels of the nudge and the held marker. */
  public static final String NUDGE_LABEL = "prg.wake_nudge";
  public static final String HELD_LABEL = "prg.wake_held";

  /** How often (in ticks) a last living player is nudged to lay a keep. */
  private static final int NUDGE_EVERY = 40;

  private SelfWake() {}

  /** The pure decisions behind self wakes. */
  public static final class Rules {

    private Rules() {}

    /**
     * Whether a player may lay a keep under {@code mode}: 1 needs a crew of at
     * most one, 2 at most one living player online and no ghost, 3 always
     * allows it, anything else never.
     */
    public static boolean mayLay(int mode, int crewSize, int livingOnline, boolean anyGhost) {
      return switch (mode) {
        case 1 -> crewSize <= 1;
        case 2 -> livingOnline <= 1 && !anyGhost;
        case 3 -> true;
        default -> false;
      };
    }

    /**
     * The iron ingots the first keep asks: {@code firstIngots} when nobody has
     * been revived yet and no rung shift applies, otherwise 0.
     */
    public static int firstIngots(int revives, int rungShift, int firstIngots) {
      return revives == 0 && rungShift == 0 && firstIngots > 0 ? firstIngots : 0;
    }
  }

  /** Registers the data load on start, the held marker and the nudge. */
  public static void register() {
    ServerLifecycleEvents.SERVER_STARTED.register(
        server -> {
          // Loading the saved data at start means the first tick of the held marker does not
          // create it mid-game; skipped in a world without ghosts so no self wake data is made
          // there.
          if (SkyblockConfig.get().wakesEnabled && Ghosts.active(server)) {
            SelfWakes.get(server);
          }
        });
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      // Standing keeps are re-marked once a second.
      if (server.getTickCount() % 20 != 0
          || !SkyblockConfig.get().wakesEnabled
          || !Ghosts.active(server)) {
        return;
      }
      try (var ignored = Perf.time(HELD_LABEL)) {
        SelfWakes.get(server)
            .all()
            .values()
            .forEach(
                w -> {
                  // A keep in a dimension the server no longer has, or on an unloaded chunk, is
                  // left unmarked rather than loading the chunk.
                  var level = server.getLevel(w.dimension());
                  if (level != null && level.isLoaded(w.bed())) {
                    Signals.emit(level, w.bed(), Signals.Tier.NOTABLE, Signals.cue("wake.held"));
                  }
                });
      }
      // The outer check already limits this to every 20th tick, so with 40 the nudge runs every
      // other pass, once every two seconds.
      if (server.getTickCount() % NUDGE_EVERY == 0) {
        nudge(server);
      }
    });
  }

  /** Whether {@code player} may lay a keep now - the common case read from a player. */
  public static boolean mayLay(ServerPlayer player) {
    return mayLay(player.level().getServer(), player);
  }

  /** Whether {@code player} may lay a keep now. */
  public static boolean mayLay(MinecraftServer server, ServerPlayer player) {
    var cfg = SkyblockConfig.get();
    // Each gate is checked before touching team state: kept wakes switched on, the dawn not
    // binding, a ghost world, and the player a living teammate.
    if (!(Dawn.keptWakeOn() && !Dawn.binds(server) && Ghosts.active(server)
        && Ghosts.isLivingTeammate(player))) {
      return false;
    }
    TeamState state = TeamState.get(server);
    // Mode 2 counts living players online and any ghost at all, so one ghost in the team bars a
    // keep even when the player is alone.
    return Rules.mayLay(
        cfg.selfWakeMode, state.members().size(), Ghosts.living(server).size(),
        !state.ghosts().isEmpty());
  }

  /** The offering a self wake asks of {@code player}. */
  public static Wake.Offering offeringFor(MinecraftServer server, UUID player) {
    // The rung shift is read with no reviver, so the self-wake levels factor in WakeModifiers does
    // not apply to this check.
    int first = Rules.firstIngots(
        TeamState.get(server).revives(player),
        WakeModifiers.rungShift(new WakeModifiers.Context(server, null, player)),
        SkyblockConfig.get().selfWakeFirstIngots);
    // With first at 0 the regular offering for the player's rung applies; for example 0 revives,
    // no shift and 3 configured ingots asks 3 iron ingots.
    if (first > 0) {
      // The first keep asks iron ingots, at the base rung's levels.
      return new Wake.Offering(
          Items.IRON_INGOT, Wake.offeringFor(0).levels(), first);
    }
    return Wake.offeringFor(server, player);
  }

  /** The lang-keyed name of {@code count} of the item at {@code itemPath}. */
  public static Component offeringPhrase(String itemPath, int count) {
    // A count of 1 or less uses the singular key, so a count of 0 also reads as singular.
    return count > 1
        ? Component.translatable(
            "wake.ultimateskyblock.offering." + itemPath + ".many", count)
        : Component.translatable("wake.ultimateskyblock.offering." + itemPath);
  }

  /** {@link #offeringPhrase} of {@code offering}. */
  public static Component offeringName(Wake.Offering offering) {
    return offeringPhrase(
        BuiltInRegistries.ITEM.getKey(offering.item()).getPath(),
        offering.count());
  }

  /**
   * A bed's self wake line: the offering and levels asked, or null if the
   * player may not lay a keep or his keep already lies on this bed.
   */
  public static @Nullable Component bedLine(ServerPlayer player, BlockPos bed) {
    MinecraftServer server = player.level().getServer();
    // Null rather than an empty line lets callers omit the line when laying is barred or would
    // change nothing.
    return mayLay(player) && !holdsOn(server, player, bed)
        ? Component.translatable(
            "wake.ultimateskyblock.bed_self",
            offeringName(offeringFor(server, player.getUUID())),
            Wake.levelsFor(player, player.getUUID()))
        : null;
  }

  /** Whether the keep {@code player} laid lies on the bed {@code bed} is part of. */
  static boolean holdsOn(MinecraftServer server, ServerPlayer player, BlockPos bed) {
    // Both halves are compared so that clicking either half of the bed the keep stands on counts
    // as the same bed.
    return SelfWakes.get(server).laid(player.getUUID())
        .filter(laid -> laid.dimension().equals(player.level().dimension())
            && halves(player.level(), laid.bed()).contains(bed))
        .isPresent();
  }

  /** Both block positions of the bed at {@code pos}, or just {@code pos} if it is no bed. */
  static Set<BlockPos> halves(Level level, BlockPos pos) {
    Set<BlockPos> out = new HashSet<>();
    out.add(pos.immutable());
    BlockState state = level.getBlockState(pos);
    if (state.getBlock() instanceof AbstractBedBlock) {
      // The other half is found from the clicked block's own state; if the keep's bed was broken
      // only its stored position matches.
      out.add(pos.relative(AbstractBedBlock.getConnectedDirection(state)).immutable());
    }
    return out;
  }

  /** Whether laying on {@code bed} moves a keep {@code player} already laid elsewhere. */
  public static boolean movesWake(MinecraftServer server, ServerPlayer player, BlockPos bed) {
    return hasLaid(server, player.getUUID()) && !holdsOn(server, player, bed);
  }

  /** Whether {@code player} has a self-laid keep standing. */
  public static boolean hasLaid(MinecraftServer server, UUID player) {
    return SelfWakes.get(server).laid(player).isPresent();
  }

  /** Lays {@code player}'s keep on {@code bed}. */
  public static void lay(ServerPlayer player, ServerLevel level, BlockPos bed, int health) {
    MinecraftServer server = level.getServer();
    int rung = Wake.rung(server, player.getUUID());
    // Putting under the same player replaces an earlier keep, so a player has at most one standing
    // keep; movesWake reports that move beforehand.
    SelfWakes.get(server).put(player.getUUID(), new SelfWakes.Laid(
        level.dimension(), bed.immutable(), health, rung, level.getGameTime()));
    // The rung is stored zero-based but noted one-based, so rung 0 is noted as "1".
    Telemetry.note(server, "wakes_laid", String.valueOf(rung + 1), player);
    Hints.deed(player, "wakes_laid");
    Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.wake_self_laid"));
    Signals.emit(level, bed, Signals.Tier.NOTABLE, Signals.cue("wake.held"));
  }

  /**
   * The keeper has died: his self-laid keep, if any, becomes a kept wake in
   * the team state with keeper {@link #YOURSELF}. Nothing happens outside a
   * ghost world or while {@link Dawn#binds}.
   */
  public static void onDeath(MinecraftServer server, ServerPlayer player) {
    if (!Ghosts.active(server) || Dawn.binds(server)) {
      return;
    }
    SelfWakes wakes = SelfWakes.get(server);
    // The keep is handed to the team state before it is removed here, so a failed hand-over never
    // loses it silently; on a newer schema the remove is skipped.
    wakes.laid(player.getUUID()).ifPresent(laid -> {
      TeamState.get(server).keepWake(player.getUUID(),
          new TeamState.KeptWake(laid.dimension(), laid.bed(), laid.health(), YOURSELF));
      wakes.remove(player.getUUID());
    });
  }

  /** Whether {@code keeper} names a self-laid keep. */
  public static boolean isSelf(String keeper) {
    return YOURSELF.equals(keeper);
  }

  /** A keep rose: a self-laid one is counted and noted. */
  public static void rose(MinecraftServer server, ServerPlayer player, String keeper) {
    if (isSelf(keeper)) {
      SelfWakes.get(server).addUsed();
      Telemetry.note(server, "wakes_used", "1", player);
      Hints.deed(player, "wakes_used");
    }
  }

  /** How many self-laid keeps have risen. Zero outside a ghost world. */
  public static int used(MinecraftServer server) {
    return Ghosts.active(server) ? SelfWakes.get(server).used() : 0;
  }

  /** Whether {@code player}, the last living one, stands ready to lay a keep. */
  public static boolean readyFor(ServerPlayer player) {
    MinecraftServer server = player.level().getServer();
    int online = Ghosts.living(server).size();
    // The offering check and bed scan run only when exactly one living player is online, keeping
    // the 13x13x13 block scan off busy servers.
    boolean holds = online == 1 && Wake.holds(player, offeringFor(server, player.getUUID()));
    double bed = holds ? nearestBed(player) : Double.MAX_VALUE;
    return SelfWakes.ready(online, SkyblockConfig.get().selfWakeMode, holds, bed)
        && mayLay(server, player);
  }

  /** Nudges the one living player if he could lay a keep. */
  private static void nudge(MinecraftServer server) {
    try (var ignored = Perf.time(NUDGE_LABEL)) {
      // Living is read twice; the loop runs over at most one player because of this check.
      if (Ghosts.living(server).size() != 1) {
        return;
      }
      for (ServerPlayer player : Ghosts.living(server)) {
        if (readyFor(player)) {
          nudged(player);
        }
      }
    }
  }

  /** The per-player half of the nudge: a hint. */
  private static void nudged(ServerPlayer player) {
    Hints.on(player, "solo_wake_ready");
  }

  /** The distance to the nearest bed block in reach - {@code Double.MAX_VALUE} if none. */
  private static double nearestBed(ServerPlayer player) {
    // A reach of 6.0 gives a cube of 13 blocks a side, 2197 block reads; the distance test in
    // SelfWakes.ready then trims it to a sphere.
    int reach = (int) Math.ceil(SelfWakes.NUDGE_REACH);
    BlockPos at = player.blockPosition();
    double best = Double.MAX_VALUE;
    Vec3 me = player.position();
    for (BlockPos pos : BlockPos.betweenClosed(
        at.offset(-reach, -reach, -reach), at.offset(reach, reach, reach))) {
      if (player.level().getBlockState(pos).getBlock() instanceof AbstractBedBlock) {
        // Distance is to the block centre, so a bed directly underfoot is about 0.5 to 1 block
        // away, not 0.
        best = Math.min(best, me.distanceTo(Vec3.atCenterOf(pos)));
      }
    }
    return best;
  }
}
