/*
 * Runs the culprit side of an open notice. A tick handler spawns the culprit as an elite near the
 * notice's evidence once the dusk rule allows it. The elite-death listener then moves the open
 * notice from CULPRIT to PENDING. After that, press or keeperSettled closes it through finish. The
 * phase string on the open notice sets the order: rise acts only in CULPRIT, press only in
 * PENDING, and keeper notices skip both and settle only through keeperSettled.
 */
package no.garnera.ultimateskyblock.contract;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.BestiarySync;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.bestiary.HuntState;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.progress.ServerNames;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The culprit rising for its notice, its reveal when slain, and the verdict that settles the charge.
 */
public final class Verdict {
  /**
   * Horizontal radius in blocks, compared squared (64 * 64 = 4096) so no square root is taken.
   */
  private static final int NEAR = 64;
  /**
   * Half-width of the spawn search box; with y from -3 to +3 the box spans 13 x 7 x 13 = 1183
   * positions.
   */
  private static final int SPREAD = 6;
  /**
   * Clock time divided by this gives the day index stored as risenDay, so the culprit rises at
   * most once per in-game day.
   */
  private static final long DAY = 24000L;

  private Verdict() {
  }

  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(Verdict::tick);
    Elites.listen(new Elites.Listener() {
      @Override
      public void slain(Mob elite, Elites.Elite data, List<ServerPlayer> contributors) {
        // Only elites tied to a notice id matter, and nothing happens while contracts are switched
        // off.
        if (data.notice().isEmpty() || !(elite.level() instanceof ServerLevel) || !SkyblockConfig.get().contractsEnabled) {
          return;
        }
        MinecraftServer server = ((ServerLevel) elite.level()).getServer();
        Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
        // Both the id and the CULPRIT phase must match, so a second death or a stray elite from
        // another notice changes nothing.
        if (open.isPresent() && open.get().id().equals(data.notice())
            && open.get().phase().equals("CULPRIT")) {
          // The slaying itself is the reveal; the outcome waits for interrogation at the board.
          NoticeState.get(server).update(b -> b.open(b.currentOpen().with("PENDING")));
          // The slaying is credited to the first contributor, or to no one when the list is empty.
          Telemetry.note(server, "notice", data.notice() + ":slain",
              contributors.isEmpty() ? null : contributors.getFirst());
        }
      }
    });
  }

  private static void tick(MinecraftServer server) {
    // The modulo makes the check run on one tick in 20.
    if (server.getTickCount() % 20 != 0 || !SkyblockConfig.get().contractsEnabled
        || !SkyblockState.isSkyblock(server)) {
      return;
    }
    // The guard catches a throw here and counts it toward switching the contracts feature off,
    // instead of letting it unwind into the server tick.
    Features.guard("contracts", () -> {
      try (Perf.Timer t = Perf.time("contract.tick")) {
        Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
        // An id missing from Notices.all() yields null, which skips the rise.
        Notice notice = open.map(o -> Notices.all().get(o.id())).orElse(null);
        if (notice != null && !notice.keeper() && open.get().phase().equals("CULPRIT")) {
          rise(server, notice, open.get());
        }
      }
    });
  }

  /** The culprit enters: come nightfall, someone of the crew is near the site, the festival and valley are clear, and it is neither standing already nor risen this day. */
  private static void rise(MinecraftServer server, Notice notice, NoticeData.Open open) {
    ServerLevel level = server.overworld();
    BlockPos site = new BlockPos(open.x(), open.y(), open.z());
    // The player's own Y is used, so only horizontal distance counts; spectators, dead players and
    // ghosts never count as near.
    boolean near = level.players().stream().anyMatch(p -> !p.isSpectator() && p.isAlive()
        && !TeamState.get(server).isGhost(p.getUUID())
        && p.distanceToSqr(site.getX() + 0.5, p.getY(), site.getZ() + 0.5) <= (double) NEAR * NEAR);
    long day = level.getOverworldClockTime() / DAY;
    // This is true when the stored culprit is loaded and alive, or when it already rose today even
    // if since killed or unloaded. For example, a rise at clock 37000 stores day 1, which blocks
    // new rises until clock 48000.
    boolean alive = open.culprit().isPresent()
        && (level.getEntity(open.culprit().get()) instanceof Mob mob && mob.isAlive()
            || open.risenDay() == day);
    // The dusk test takes floorMod(time, 24000) >= 13000; clock 37000 gives 13000, so it passes.
    if (!Verdicts.culpritMayRise(level.getOverworldClockTime(), near, Outside.festival(server),
        Outside.valley(server), alive)) {
      return;
    }
    // With no free spot nothing spawns, and the rise is retried one second later.
    BlockPos at = standingNear(level, open);
    // notice.real() is parsed as an entity type id; a type that does not create a Mob spawns
    // nothing.
    if (at != null && BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(notice.real()))
        .create(level, EntitySpawnReason.EVENT) instanceof Mob culprit) {
      culprit.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
      level.addFreshEntity(culprit);
      // Passing the notice id lets the slain listener match this elite back to its notice.
      Elites.riseAs(level, culprit, null, ServerNames.culprit(notice.culpritKey()), notice.affixes(), notice.id());
      // Storing the UUID and day is what makes later ticks see the culprit as alive.
      NoticeState.get(server).update(b -> b.open(b.currentOpen().risen(culprit.getUUID(), day)));
      Telemetry.note(server, "notice", notice.id() + ":culprit", null);
      Cues.emit(level, at, "MAJOR", "elite.spawn");
    }
  }

  private static @Nullable BlockPos standingNear(ServerLevel level, NoticeData.Open open) {
    // The search centres on the first evidence position, unpacked from a long, or on the notice
    // site when there is no evidence.
    BlockPos centre = open.evidence().isEmpty() ? new BlockPos(open.x(), open.y(), open.z())
        : BlockPos.of(open.evidence().getFirst());
    // The first match in iteration order wins; hasChunkAt stops the search from touching unloaded
    // chunks.
    for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-SPREAD, -3, -SPREAD), centre.offset(SPREAD, 3, SPREAD))) {
      // Two air blocks above a sturdy top face leave room for a two-block-tall mob.
      if (level.hasChunkAt(pos) && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()
          && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
        // betweenClosed reuses one mutable position, so it must be copied before it is returned.
        return pos.immutable();
      }
    }
    return null;
  }

  /**
   * Settles a pending, non-keeper charge at the hunt board as truth or lie. Returns 1 when a verdict was given,
   * 0 otherwise.
   */
  public static int press(net.minecraft.server.level.ServerPlayer player, boolean truth) {
    MinecraftServer server = player.level().getServer();
    if (!SkyblockConfig.get().contractsEnabled) {
      return 0;
    }
    Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
    // A verdict needs a PENDING charge and a non-ghost player standing at the hunt board.
    if (open.isEmpty() || !open.get().phase().equals("PENDING")
        || !HuntBoard.atBoard(player) || TeamState.get(server).isGhost(player.getUUID())) {
      return 0;
    }
    Notice notice = Notices.all().get(open.get().id());
    if (notice == null || notice.keeper()) {
      return 0;
    }
    finish(server, notice, truth ? Verdicts.Outcome.TRUTH : Verdicts.Outcome.LIE, player);
    return 1;
  }

  /** Settles the open keeper charge: spared when {@code how} is "spared", killed otherwise. */
  public static void keeperSettled(MinecraftServer server, String keeperId, String how) {
    if (!SkyblockConfig.get().contractsEnabled || !SkyblockState.isSkyblock(server)) {
      return;
    }
    Notice notice = Notices.all().get(keeperId);
    Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
    if (notice != null && notice.keeper() && open.isPresent() && open.get().id().equals(keeperId)) {
      // Any value other than "spared" counts as killed, and no player is credited.
      finish(server, notice, how.equals("spared") ? Verdicts.Outcome.SPARED : Verdicts.Outcome.KILLED, null);
    }
  }

  // Marks, reputation, bestiary halves, the notice ledger, telemetry and every cue happen together here.
  static void finish(MinecraftServer server, Notice notice, Verdicts.Outcome outcome,
      @Nullable ServerPlayer who) {
    SkyblockConfig cfg = SkyblockConfig.get();
    // The marks array is indexed lie, truth, killed, spared, as payout reads it.
    Verdicts.Payout pay = Verdicts.payout(outcome, cfg.noticeMarks, cfg.noticeTruthReputation,
        cfg.noticeSparedReputation, cfg.noticeTruthHalves, cfg.noticeSparedHalves);
    // On a lie the closing records the claimed kind; every other outcome records the real one.
    String kind = outcome == Verdicts.Outcome.LIE ? notice.claimed() : notice.real();
    // One update marks the notice solved and clears the open slot, so later ticks and presses find
    // nothing to act on.
    NoticeState.get(server).update(b -> b.solved(notice.id(), pay.word()).clearOpen()
        .closing(kind, notice.key("close." + pay.word()))
        .afterword(notice.poster(), notice.key(pay.word())));
    HuntState hunt = HuntState.get(server);
    // Marks go to every id HuntBoard.crew returns, each getting the same amount.
    for (UUID id : HuntBoard.crew(server)) {
      hunt.addMarks(id, pay.marks());
    }
    TeamState team = TeamState.get(server);
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      // Bestiary halves go only to online real players who are not ghosts, but every online player
      // gets the overlay.
      if (pay.halves() > 0 && !(player instanceof FakePlayer)
          && !team.isGhost(player.getUUID())) {
        Bestiary.credit(player, notice.real(), pay.halves(), Bestiary.Source.CONTRACT);
      }
      Overlay.send(player, Component.translatable("notice.ultimateskyblock.ui.settled", pay.marks())
          .withStyle(ChatFormatting.GOLD));
    }
    Outside.reputation(server, pay.reputation(), who);
    BestiarySync.changedAll(server);
    Telemetry.note(server, "verdict", notice.id() + ":" + pay.word(), who);
    Telemetry.choice(server, "notice_verdict", pay.word(), who);
    Telemetry.beat(server, "hunt", 4, who);
    Telemetry.marker(server, "hunt", who);
    HuntBoard.counted(server, who);
    // The cue plays at the deciding player, or else at the first online player; with no one online
    // there is no cue.
    ServerPlayer at = who != null ? who : server.getPlayerList().getPlayers().isEmpty()
        ? null : server.getPlayerList().getPlayers().getFirst();
    if (at != null) {
      if (outcome == Verdicts.Outcome.TRUTH) {
        Cues.emit(at.level(), at.blockPosition(), "MAJOR", "hunt.truth");
      } else {
        Cues.emit(at.level(), at.blockPosition(), "NOTABLE", "hunt.lie");
      }
    }
  }
}
