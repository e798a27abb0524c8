/*
 * Keeps wandering traders living in claimed homes as residents, with one resident recorded per
 * persona's home. Each resident carries a persistent Mark attachment that holds its persona, stock
 * day, current visit, gift count, traded flag and next rare-offer day. tick runs against the
 * server: it first discards stray marked traders reported by the entity-load hook, then walks
 * every persona's home to keep, evict or spawn its resident, allowing at most one move-in per
 * pass. Static sets for wake times, loaded ids, rechecked rooms and pending deferred jobs persist
 * across calls and are cleared when the server stops. Home records change only through
 * VisitorsState updates, and forget sends a persona without a claimed home back to the visitor
 * rotation.
 */
package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.home.HomeBenefits;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.mixin.AbstractVillagerInvoker;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder: all state lives in the static fields below and in each trader's MARK
 * attachment.
 */
public final class Residents {
  /**
   * Immutable per-trader state. Every change builds a new Mark through a with-method, and that
   * Mark must be written back with setAttached to take effect.
   */
  record Mark(String persona, long day, TraderState.Visit visit, int gifts, boolean traded,
      long rareDay) {
    /**
     * Only persona is required. Missing fields decode to 0, NONE, 0, false and 0, so partial data
     * still loads.
     */
    static final Codec<Mark> CODEC =
        RecordCodecBuilder.create(
            i ->
                i.group(
                        Codec.STRING.fieldOf("persona").forGetter(Mark::persona),
                        Codec.LONG
                            .optionalFieldOf("day", 0L)
                            .forGetter(Mark::day),
                        TraderState.Visit.CODEC
                            .optionalFieldOf("visit", TraderState.Visit.NONE)
                            .forGetter(Mark::visit),
                        Codec.INT.optionalFieldOf("gifts", 0).forGetter(Mark::gifts),
                        Codec.BOOL.optionalFieldOf("traded", false).forGetter(Mark::traded),
                        Codec.LONG.optionalFieldOf("rare_day", 0L).forGetter(Mark::rareDay))
                    .apply(i, Mark::new));

    /**
     * Starts a fresh stock day by clearing visit, gifts and traded. It keeps persona and rareDay,
     * so the rare-offer schedule survives restocks.
     */
    Mark newDay(long day) {
      return new Mark(persona, day, TraderState.Visit.NONE, 0, false, rareDay);
    }

    Mark withVisit(TraderState.Visit visit) {
      return new Mark(persona, day, visit, gifts, traded, rareDay);
    }

    Mark withGifts(int gifts) {
      return new Mark(persona, day, visit, gifts, traded, rareDay);
    }

    Mark withTraded() {
      return new Mark(persona, day, visit, gifts, true, rareDay);
    }

    Mark withRareDay(long rareDay) {
      return new Mark(persona, day, visit, gifts, traded, rareDay);
    }
  }

  /**
   * Persistent attachment saved with the entity through Mark.CODEC. Its presence alone is what
   * makes a trader count as a resident here.
   */
  private static final AttachmentType<Mark> MARK =
      AttachmentRegistry.create(
          Identifier.fromNamespaceAndPath("ultimateskyblock", "resident"),
          builder -> builder.persistent(Mark.CODEC));

  private static final String KEY = "home.ultimateskyblock.resident.";

  /**
   * Game time at which each resident was last hurt or talked to. sleep uses the elapsed ticks, and
   * entries are dropped in leave and died.
   */
  private static final Map<UUID, Long> WOKEN = new HashMap<>();
  /**
   * UUIDs of marked traders seen loading, waiting for strays to check them. Insertion order is
   * kept.
   */
  private static final Set<UUID> LOADED = new LinkedHashSet<>();

  /**
   * Persona ids whose room keep has already rechecked while its bounds were unknown. This stops
   * the recheck from repeating every tick.
   */
  private static final Set<String> READ = new HashSet<>();
  /**
   * In seconds: keep plays scenes during the first 20 ticks of every 100-tick window.
   */
  private static final int SCENE_EVERY = 5;

  /**
   * True only while tick walks the personas. movedThisPass records whether that pass has already
   * spent its move-in.
   */
  private static boolean passing;
  private static boolean movedThisPass;

  /**
   * Cost handed to WorkQueue.submit for each deferred job. STALLS holds the traders that have a
   * job pending, so none is queued twice.
   */
  private static final int STALL_COST = 1500;
  private static final Set<UUID> STALLS = new HashSet<>();
  /**
   * Half-width in blocks of the square checked around a bed when room bounds are unknown. HEAR is
   * the radius in blocks within which say reaches players.
   */
  private static final int AREA = 16;
  private static final double HEAR = 48.0D;

  private Residents() {}

  /**
   * Hooks three server events: entity load queues marked traders for strays, damage records a wake
   * time, and server stop clears the static sets so nothing carries into the next run.
   */
  public static void register() {
    ServerEntityEvents.ENTITY_LOAD.register(
        (entity, level) -> {
          if (entity instanceof WanderingTrader trader && trader.hasAttached(MARK)) {
            LOADED.add(trader.getUUID());
          }
        });
    ServerLivingEntityEvents.ALLOW_DAMAGE.register(
        (entity, source, amount) -> {
          if (entity instanceof WanderingTrader trader && trader.hasAttached(MARK)
              && trader.level() instanceof ServerLevel level) {
            WOKEN.put(trader.getUUID(), level.getGameTime());
          }
          // Returning true lets the damage go ahead; this hook only notes the wake time.
          return true;
        });
    ServerLifecycleEvents.SERVER_STOPPED.register(
        server -> {
          WOKEN.clear();
          LOADED.clear();
          READ.clear();
          STALLS.clear();
        });
  }

  /**
   * Requires a skyblock world with homes active and visitor data not flagged newer. residents,
   * housed, moved and homeLost return early otherwise, while tick checks the first and last parts
   * and passes Homes.active down as a flag.
   */
  private static boolean on(MinecraftServer server) {
    return SkyblockState.isSkyblock(server)
        && Homes.active(server)
        && !VisitorsState.peek(server).data().newer();
  }

  /**
   * Maps each persona to its recorded resident UUID string. Unknown persona ids and empty resident
   * fields are skipped, so an empty map can mean none recorded or the feature is off.
   */
  static Map<Persona, String> residents(MinecraftServer server) {
    if (!on(server)) return Map.of();

    Map<Persona, String> out = new EnumMap<>(Persona.class);
    VisitorsState.peek(server)
        .data()
        .homes()
        .forEach(
            (id, home) -> {
              Persona persona = Persona.byId(id);
              if (persona != null && !home.resident().isEmpty()) out.put(persona, home.resident());
            });
    return out;
  }

  /**
   * Counts a home as housing its persona once it is claimed, whether or not a resident body
   * exists.
   */
  public static Set<Persona> housed(MinecraftServer server) {
    if (!on(server)) return Set.of();

    Set<Persona> out = EnumSet.noneOf(Persona.class);
    VisitorsState.peek(server)
        .data()
        .homes()
        .forEach(
            (id, home) -> {
              Persona persona = Persona.byId(id);
              if (persona != null && home.claimed()) out.add(persona);
            });
    return out;
  }

  /**
   * Looks only in the overworld. It returns null when no resident is recorded, the id is
   * malformed, or the entity is unloaded or dead.
   */
  public static @Nullable WanderingTrader entity(MinecraftServer server, Persona persona) {
    String id = residents(server).get(persona);
    return id == null ? null : find(server.overworld(), id);
  }

  /**
   * A malformed id yields null instead of an exception. So does an entity that is unloaded, dead
   * or not a wandering trader.
   */
  private static @Nullable WanderingTrader find(ServerLevel level, String id) {
    UUID uuid;
    try {
      uuid = UUID.fromString(id);
    } catch (IllegalArgumentException e) {
      return null;
    }

    return level.getEntity(uuid) instanceof WanderingTrader trader && trader.isAlive()
        ? trader
        : null;
  }

  static TraderState.Visit visit(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null ? TraderState.Visit.NONE : mark.visit();
  }

  static void setVisit(WanderingTrader trader, TraderState.Visit visit) {
    Mark mark = trader.getAttached(MARK);
    if (mark != null) trader.setAttached(MARK, mark.withVisit(visit));
  }

  /**
   * An unmarked trader always counts as due; otherwise ResidentRules compares the stored rareDay
   * against today.
   */
  static boolean raresDue(MinecraftServer server, WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null
        || ResidentRules.raresDue(
            mark.rareDay(), ResidentRules.day(server.overworld().getOverworldClockTime()));
  }

  /**
   * Records the visit just laid out. If it holds rares, rareDay moves to today plus rareEvery, so
   * with today at 10 and rareEvery at 3 the next rares wait until day 13. An unmarked trader is
   * left untouched.
   */
  static void laid(
      MinecraftServer server, WanderingTrader trader, Persona persona, TraderState.Visit visit) {
    Mark mark = trader.getAttached(MARK);
    if (mark == null) return;

    Mark next = mark.withVisit(visit);
    if (!visit.rares().isEmpty()) {
      next =
          next.withRareDay(
              ResidentRules.day(server.overworld().getOverworldClockTime())
                  + rareEvery(server, persona));
    }
    trader.setAttached(MARK, next);
  }

  /**
   * Estimates the days between rares from how often this persona would visit. It sums the weights
   * of unlocked personas (special ones weigh 1, others pedlarWeight), takes this persona's share
   * within its window, and uses the midpoint of the configured gap scaled by gapMultiplier. For
   * example, gaps of 24000 and 48000 ticks give 36000 before scaling.
   */
  static int rareEvery(MinecraftServer server, Persona persona) {
    SkyblockConfig cfg = SkyblockConfig.get();
    Rota.Rules rules = Visitors.rules(server);
    int total = 0;
    for (Persona joined : Visitors.unlocked(server)) {
      total += joined.special() ? 1 : rules.pedlarWeight();
    }

    int weight = persona.special() ? 1 : rules.pedlarWeight();
    // Math.max keeps the total at least this persona's own weight, even when it is not counted
    // among the unlocked personas.
    double share = ResidentRules.visitShare(weight, Math.max(weight, total), rules.window(persona));
    double gap = (cfg.traderGapMinTicks + cfg.traderGapMaxTicks) / 2.0D * Trader.gapMultiplier(server);
    return ResidentRules.rareEveryDays(gap, Visitors.stay(server), share);
  }

  /**
   * Returns -1 for an unmarked trader.
   */
  public static long rareDay(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null ? -1L : mark.rareDay();
  }

  public static void tick(MinecraftServer server) {
    if (!SkyblockState.isSkyblock(server) || VisitorsState.peek(server).data().newer()) return;

    try (Perf.Timer t = Perf.time("homes.residents")) {
      boolean on = Homes.active(server);
      ServerLevel level = server.overworld();
      // Strays are purged before the home walk, so a duplicate that was just loaded is gone before
      // look runs.
      strays(server);
      Map<String, VisitorsData.Home> homes = VisitorsState.peek(server).data().homes();
      passing = true;
      movedThisPass = false;
      try {
        // Personas are walked in enum order, so when several are ready the earliest one gets the
        // pass's single move-in.
        for (Persona persona : Persona.values()) {
          VisitorsData.Home home = homes.get(persona.id());
          if (home != null) look(server, level, persona, home, on);
        }
      } finally {
        // Reset in finally so an exception inside look cannot leave passing true, which would make
        // mayMoveIn refuse later calls made outside a pass.
        passing = false;
      }
    }
  }

  // At most one move-in per tick pass; calls outside a pass are always allowed.
  private static boolean mayMoveIn() {
    if (passing && movedThisPass) return false;
    // Outside a pass this stores false, so no slot is spent. Inside a pass it stores true, and the
    // next call in the same pass is refused.
    movedThisPass = passing;
    return true;
  }

  /**
   * Handles one persona's home for the current tick. A live resident is kept while the home is
   * housed and sent away otherwise. With no live resident and homes on, it clears a stale record
   * once the area is loaded, then asks ResidentRules.step whether to move someone in.
   */
  private static void look(
      MinecraftServer server,
      ServerLevel level,
      Persona persona,
      VisitorsData.Home home,
      boolean on) {
    WanderingTrader resident = home.resident().isEmpty() ? null : find(level, home.resident());

    // Needs homes active and the home claimed. When a resident is sent away, passing on as told
    // means the departure is announced only while homes are active.
    boolean housed = on && home.claimed();
    if (resident != null) {
      if (housed) keep(server, level, resident, persona, home);
      else leave(server, level, resident, persona, on);
      return;
    }

    // With homes off and no live resident there is nothing to spawn or clear.
    if (!on) return;

    boolean loaded = areaLoaded(level, persona, Homes.pos(home.bed()));
    // Holds the home as it reads after clearing, because forget updates the stored data but not
    // this local record.
    VisitorsData.Home now = home;
    if (!home.resident().isEmpty() && loaded) {
      // The recorded body is gone from this level; discard any copy left in other levels.
      for (ServerLevel other : server.getAllLevels()) {
        WanderingTrader away = other == level ? null : find(other, home.resident());
        if (away != null) leave(server, other, away, null, false);
      }
      forget(server, persona, home.resident());
      now = home.withResident("");
    }

    // Whether this persona is currently docked as a visitor.
    TraderState state = TraderState.get(server);
    // True when a visit is under way and its visitor is this persona.
    boolean docked = state.current() != null && state.visit().who() == persona;
    ResidentRules.Step step =
        ResidentRules.step(
            housed,
            now.resident(),
            loaded,
            false,
            crewNear(server, now),
            ResidentRules.day(server.overworld().getOverworldClockTime()),
            now.back(),
            docked);
    // mayMoveIn is consulted only when step says MOVE_IN, so a step that does nothing never spends
    // the pass's slot.
    if (step == ResidentRules.Step.MOVE_IN && mayMoveIn()) moveIn(server, level, persona);
  }

  /**
   * Without room bounds it checks a 33-by-33 square at bed height; a bed at x=100 covers x 84 to
   * 116, which is chunks 5 to 7. With bounds, it checks the room inflated by 2. Any unloaded chunk
   * makes it return false.
   */
  private static boolean areaLoaded(ServerLevel level, Persona persona, BlockPos bed) {
    BoundingBox room = Homes.bounds(persona);
    BoundingBox area =
        room != null
            ? room.inflatedBy(2)
            : new BoundingBox(
                bed.getX() - AREA, bed.getY(), bed.getZ() - AREA,
                bed.getX() + AREA, bed.getY(), bed.getZ() + AREA);
    if (!level.isLoaded(bed)) return false;

    for (int cx = area.minX() >> 4; cx <= area.maxX() >> 4; cx++) {
      for (int cz = area.minZ() >> 4; cz <= area.maxZ() >> 4; cz++) {
        // Entities must be loaded too, or an existing resident could be missed.
        if (!level.areEntitiesLoaded(ChunkPos.pack(cx, cz))) return false;
      }
    }
    return true;
  }

  /**
   * True when any non-spectator overworld player is within homeDockCrewRadius of the job block.
   * Squared distances are compared, so no square root is needed.
   */
  private static boolean crewNear(MinecraftServer server, VisitorsData.Home home) {
    BlockPos job = Homes.pos(home.job());
    double radius = SkyblockConfig.get().homeDockCrewRadius;
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      if (!player.isSpectator()
          && player.level() == server.overworld()
          && player.blockPosition().distSqr(job) <= radius * radius) {
        return true;
      }
    }
    return false;
  }

  /**
   * Spawns a trader at the home cell, attaches a fresh Mark for today with rareDay 0, then records
   * its UUID on the home and resets back. After that it settles, dresses, defers offer generation
   * and announces the arrival. A lost claim, missing cell or failed spawn aborts before the record
   * is touched.
   */
  private static void moveIn(MinecraftServer server, ServerLevel level, Persona persona) {
    // Without known room bounds, recheck the room and give up if the home is no longer claimed.
    if (Homes.bounds(persona) == null) {
      Homes.recheck(server, persona);
      VisitorsData.Home home = VisitorsState.peek(server).data().homes().get(persona.id());
      if (home == null || !home.claimed()) return;
    }

    BlockPos cell = HomeBenefits.homeCell(level, persona);
    if (cell == null) return;

    WanderingTrader trader =
        EntityTypes.WANDERING_TRADER.spawn(level, cell, EntitySpawnReason.EVENT);
    if (trader == null) return;

    trader.setAttached(
        MARK,
        new Mark(
            persona.id(),
            ResidentRules.day(server.overworld().getOverworldClockTime()),
            TraderState.Visit.NONE,
            0,
            false,
            0L));

    String id = trader.getUUID().toString();
    VisitorsState.get(server)
        .update(
            d -> {
              VisitorsData.Home home = d.homes().get(persona.id());
              // The home is reread inside the update. withBack(0L) clears any return wait set by
              // died.
              return home == null ? d : d.withHome(persona.id(), home.withResident(id).withBack(0L));
            });
    settleIn(level, trader, persona, cell);
    Visitors.dress(trader, persona);
    // Generate the offers through the work queue rather than right away.
    stallOnItsOwnTick(server, trader, trader::getOffers);
    VisitorSounds.cue(level, cell, persona, "arrive");
    say(
        level,
        cell,
        Component.translatable("home.ultimateskyblock.resident.in", Visitors.name(persona))
            .withStyle(ChatFormatting.YELLOW));
  }

  // Defers lay through the work queue, once per trader at a time; if the job comes back on the
  // tick it was asked for it is queued again, and if the queue refuses it runs at once.
  private static void stallOnItsOwnTick(MinecraftServer server, WanderingTrader trader, Runnable lay) {
    UUID id = trader.getUUID();
    // If a job is already pending for this trader, add returns false and the new request is
    // dropped rather than queued twice.
    if (!STALLS.add(id)) return;

    int asked = server.getTickCount();
    // The one-slot array lets the lambda refer to itself when it resubmits.
    Runnable[] job = new Runnable[1];
    job[0] =
        () -> {
          // A job handed back on the very tick it was asked for is submitted again. If that
          // resubmission is refused, it falls through and runs now.
          if (server.getTickCount() == asked
              && WorkQueue.submit(Residents.class, STALL_COST, job[0])) {
            return;
          }
          STALLS.remove(id);
          // The STALLS entry is freed even when the trader was removed while waiting, in which
          // case the work is skipped.
          if (!trader.isRemoved()) lay.run();
        };

    // If the queue refuses the first submit, the slot is freed and the work runs at once.
    if (!WorkQueue.submit(Residents.class, STALL_COST, job[0])) {
      STALLS.remove(id);
      lay.run();
    }
  }

  /**
   * Zero despawn delay plus required persistence keeps the trader from despawning. The home
   * restriction is the room centre with a radius of half the larger horizontal span plus 1, at
   * least 2, so a span of 9 gives 5. Without bounds it is the cell with radius 4.
   */
  private static void settleIn(
      ServerLevel level, WanderingTrader trader, Persona persona, BlockPos cell) {
    trader.setDespawnDelay(0);
    trader.setPersistenceRequired();
    trader.setWanderTarget(null);
    BoundingBox room = Homes.bounds(persona);
    trader.setHomeTo(
        room != null ? room.getCenter() : cell,
        room != null ? Math.max(2, Math.max(room.getXSpan(), room.getZSpan()) / 2 + 1) : 4);
  }

  /**
   * Runs each tick for a housed resident: it enforces no-despawn, rechecks unknown bounds once,
   * defers a restock, pulls the trader back into its room, manages sleep, restores the held item
   * and plays scenes. A trader whose Mark names another persona is left alone.
   */
  private static void keep(
      MinecraftServer server,
      ServerLevel level,
      WanderingTrader trader,
      Persona persona,
      VisitorsData.Home home) {
    Mark mark = trader.getAttached(MARK);
    if (mark == null || !persona.id().equals(mark.persona())) return;

    // Keep the resident from despawning.
    if (trader.getDespawnDelay() != 0 || !trader.isPersistenceRequired()) {
      trader.setDespawnDelay(0);
      trader.setPersistenceRequired();
    }

    // Read the room once when its bounds are unknown; stop if the home is gone.
    if (Homes.bounds(persona) == null && READ.add(persona.id())) {
      Homes.recheck(server, persona);
      // The recheck can unclaim the home. Stopping here leaves the trader for look to evict on the
      // next tick.
      if (!Homes.housed(server, persona) || trader.isRemoved()) return;
    }

    long clock = server.overworld().getOverworldClockTime();
    // Restock on a new day, deferred through the work queue.
    if (ResidentRules.restockDue(mark.day(), clock) && !trader.isTrading()) {
      stallOnItsOwnTick(server, trader, () -> restockIfDue(server, level, trader, persona));
    }
    inside(level, trader, persona, home);
    sleep(level, trader, home, clock);

    // The held item is reset only when the trader is awake and not using an item. A drop chance of
    // 0 means killing it drops nothing.
    if (!trader.isUsingItem() && !trader.isSleeping()) {
      ItemStack held = Visitors.held(persona);
      if (!ItemStack.isSameItem(trader.getMainHandItem(), held)) {
        trader.setItemSlot(EquipmentSlot.MAINHAND, held);
        trader.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
      }
    }

    // 100-tick windows: Scenes.play is called on ticks 200 to 219, then 300 to 319, and so on.
    if (server.getTickCount() % (SCENE_EVERY * 20) < 20) Scenes.play(server, persona);
  }

  // Re-checks the restock conditions when the deferred job finally runs.
  private static void restockIfDue(
      MinecraftServer server, ServerLevel level, WanderingTrader trader, Persona persona) {
    Mark mark = trader.getAttached(MARK);
    long clock = server.overworld().getOverworldClockTime();
    // While the job was queued, the mark may have been removed or changed, the restock may already
    // have run, or a trade may have started.
    if (mark != null
        && persona.id().equals(mark.persona())
        && ResidentRules.restockDue(mark.day(), clock)
        && !trader.isTrading()) {
      restock(server, level, trader, persona, clock);
    }
  }

  /**
   * Settles the visit stored in the old Mark before newDay wipes it. It then clears the offers and
   * has the villager rebuild them through the updateTrades invoker, and runs persona-specific
   * hooks afterwards.
   */
  private static void restock(
      MinecraftServer server, ServerLevel level, WanderingTrader trader, Persona persona, long clock) {
    MerchantOffers offers = trader.getOffers();
    Mark mark = trader.getAttached(MARK);
    Trader.settle(server, mark == null ? TraderState.Visit.NONE : mark.visit());
    trader.setAttached(
        MARK,
        mark == null
            ? new Mark(persona.id(), ResidentRules.day(clock), TraderState.Visit.NONE, 0, false, 0L)
            : mark.newDay(ResidentRules.day(clock)));
    offers.clear();
    ((AbstractVillagerInvoker) trader).ultimateskyblock$updateTrades(level);
    VisitorSounds.newDay(trader);
    if (persona == Persona.PELL) Tinker.delivered(server);
    if (persona == Persona.MIRA) Beastmonger.pin(server, TraderState.get(server));
  }

  // Brings the resident back to its home cell when it has strayed outside the room.
  private static void inside(
      ServerLevel level, WanderingTrader trader, Persona persona, VisitorsData.Home home) {
    BoundingBox room = Homes.bounds(persona);
    BlockPos job = Homes.pos(home.job());
    // Without bounds, the allowed box spans 17 by 8 by 17 around the job block, from 3 below to 4
    // above it.
    BoundingBox keep =
        room != null
            ? room.inflatedBy(1)
            : new BoundingBox(
                job.getX() - 8, job.getY() - 3, job.getZ() - 8,
                job.getX() + 8, job.getY() + 4, job.getZ() + 8);
    if (keep.isInside(trader.blockPosition())) return;

    BlockPos cell = HomeBenefits.homeCell(level, persona);
    if (cell == null) return;

    // Sleep and navigation are stopped before the teleport to the block centre (+0.5), and the
    // fall distance is reset so the jump does not count as a fall.
    if (trader.isSleeping()) trader.stopSleeping();
    trader.getNavigation().stop();
    trader.teleportTo(cell.getX() + 0.5D, cell.getY(), cell.getZ() + 0.5D);
    trader.resetFallDistance();
    settleIn(level, trader, persona, cell);
  }

  /**
   * since holds the ticks since the trader was last woken, or Long.MAX_VALUE if it never was;
   * woken at 1000 and now 1600 gives 600. ResidentRules decides whether it sleeps. It takes the
   * bed only when the head block is found and not occupied.
   */
  private static void sleep(
      ServerLevel level, WanderingTrader trader, VisitorsData.Home home, long clock) {
    Long woken = WOKEN.get(trader.getUUID());
    long since = woken == null ? Long.MAX_VALUE : level.getGameTime() - woken;
    boolean sleeps = ResidentRules.sleeps(clock, trader.isTrading(), since);
    if (sleeps && !trader.isSleeping()) {
      BlockPos head = bedHead(level, Homes.pos(home.bed()));
      if (head != null && !level.getBlockState(head).getValue(AbstractBedBlock.OCCUPIED)) {
        trader.getNavigation().stop();
        trader.startSleeping(head);
      }
    } else if (!sleeps && trader.isSleeping()) {
      trader.stopSleeping();
    }
  }

  /**
   * A foot part steps toward its connected direction to reach the head. It returns null if either
   * block is not a bed.
   */
  private static @Nullable BlockPos bedHead(ServerLevel level, BlockPos bed) {
    BlockState state = level.getBlockState(bed);
    if (!(state.getBlock() instanceof AbstractBedBlock)) return null;

    BlockPos head =
        state.getValue(AbstractBedBlock.PART) == BedPart.HEAD
            ? bed
            : bed.relative(AbstractBedBlock.getConnectedDirection(state));
    return level.getBlockState(head).getBlock() instanceof AbstractBedBlock ? head : null;
  }

  /**
   * First removes this persona from visitor duty: a docked visit ends through Trader.left and its
   * body is discarded, and if the persona is queued next with nobody docked, rejoined runs. It
   * then teleports a live resident when relocated, or clears a stale record and tries a move-in
   * right away.
   */
  public static void moved(MinecraftServer server, Persona persona, boolean relocated) {
    if (!on(server)) return;

    ServerLevel level = server.overworld();

    TraderState state = TraderState.get(server);
    if (state.current() != null && state.visit().who() == persona) {
      Entity docked = level.getEntity(state.current());
      Trader.left(level, false);
      if (docked != null) docked.discard();
    } else if (state.current() == null && state.next() == persona) {
      Visitors.rejoined(server);
    }

    VisitorsData.Home home = VisitorsState.peek(server).data().homes().get(persona.id());
    if (home == null) return;

    WanderingTrader resident = home.resident().isEmpty() ? null : find(level, home.resident());
    if (resident != null) {
      BlockPos cell = HomeBenefits.homeCell(level, persona);
      if (relocated && cell != null) {
        if (resident.isSleeping()) resident.stopSleeping();
        resident.teleportTo(cell.getX() + 0.5D, cell.getY(), cell.getZ() + 0.5D);
        settleIn(level, resident, persona, cell);
      }
      return;
    }

    if (relocated && !home.resident().isEmpty()) forget(server, persona, home.resident());

    // Try moving in now rather than on the next pass.
    VisitorsData.Home fresh = VisitorsState.peek(server).data().homes().get(persona.id());
    if (fresh != null) look(server, level, persona, fresh, true);
  }

  /**
   * Sends away the live overworld resident with an announced departure. It does nothing if none is
   * found.
   */
  public static void homeLost(MinecraftServer server, Persona persona) {
    if (!on(server)) return;

    VisitorsData.Home home = VisitorsState.peek(server).data().homes().get(persona.id());
    WanderingTrader resident =
        home == null || home.resident().isEmpty()
            ? null
            : find(server.overworld(), home.resident());
    if (resident != null) leave(server, server.overworld(), resident, persona, true);
  }

  /**
   * Order matters: the mark is removed before the body is discarded, and the wake time is dropped
   * with it. A null persona, used for strays and copies in other levels, skips both the
   * announcement and forget.
   */
  private static void leave(
      MinecraftServer server,
      ServerLevel level,
      WanderingTrader trader,
      @Nullable Persona persona,
      boolean told) {
    // Settle the current visit before the body is discarded.
    Mark mark = trader.getAttached(MARK);
    if (mark != null) Trader.settle(server, mark.visit());
    trader.removeAttached(MARK);
    if (trader.isSleeping()) trader.stopSleeping();
    if (told && persona != null) {
      VisitorSounds.cue(level, trader.blockPosition(), persona, "depart");
      say(
          level,
          trader.blockPosition(),
          Component.translatable("home.ultimateskyblock.resident.out", Visitors.name(persona))
              .withStyle(ChatFormatting.GRAY));
    }
    UUID id = trader.getUUID();
    trader.discard();
    WOKEN.remove(id);
    if (persona != null) forget(server, persona, id.toString());
  }

  /**
   * Clears the record only if it still names this id, so a newer resident recorded meanwhile is
   * kept. A claimed home keeps its persona out of the rotation even with no resident.
   */
  private static void forget(MinecraftServer server, Persona persona, String id) {
    VisitorsState.get(server)
        .update(
            d -> {
              VisitorsData.Home home = d.homes().get(persona.id());
              return home == null || !id.equals(home.resident())
                  ? d
                  : d.withHome(persona.id(), home.withResident(""));
            });
    // A persona without a house rejoins the visitors.
    if (!housed(server).contains(persona)) Visitors.rejoined(server);
  }

  /**
   * Settles and unmarks the trader like leave but does not discard it. The home's back day comes
   * from ResidentRules.backDay and later reaches step as back. Kills by the crew also cost
   * reputation.
   */
  static void died(ServerLevel level, WanderingTrader trader, Persona persona, boolean killedByCrew) {
    MinecraftServer server = level.getServer();
    Mark mark = trader.getAttached(MARK);
    if (mark != null) {
      Trader.settle(server, mark.visit());
      trader.removeAttached(MARK);
    }
    long back = ResidentRules.backDay(server.overworld().getOverworldClockTime(), killedByCrew);
    String id = trader.getUUID().toString();
    VisitorsState.get(server)
        .update(
            d -> {
              VisitorsData.Home home = d.homes().get(persona.id());
              return home == null || !id.equals(home.resident())
                  ? d
                  : d.withHome(persona.id(), home.withResident("").withBack(back));
            });
    if (killedByCrew) Reputation.penalise(server, SkyblockConfig.get().reputationKillPenalty);
    WOKEN.remove(trader.getUUID());
  }

  // Discards loaded marked traders that are not the recorded resident of a claimed home.
  private static void strays(MinecraftServer server) {
    if (LOADED.isEmpty()) return;

    Map<String, VisitorsData.Home> homes = VisitorsState.peek(server).data().homes();
    // Iterates over a copy because entries are removed as they are read. Each id is checked once,
    // whether or not an entity is found.
    for (UUID id : new ArrayList<>(LOADED)) {
      LOADED.remove(id);
      for (ServerLevel level : server.getAllLevels()) {
        if (!(level.getEntity(id) instanceof WanderingTrader stray && stray.isAlive())) continue;
        if (!(stray.getAttached(MARK) instanceof Mark mark)) continue;

        // The recorded resident of a claimed home in the overworld stays.
        VisitorsData.Home home = homes.get(mark.persona());
        boolean recorded = home != null && id.toString().equals(home.resident());
        // Copies in other levels, and traders whose home is unclaimed or records someone else, are
        // discarded.
        if (recorded && home.claimed() && level == server.overworld()) continue;

        leave(server, level, stray, null, false);
        Persona persona = Persona.byId(mark.persona());
        // The home record is cleared only when it pointed at this very trader.
        if (recorded && persona != null) forget(server, persona, id.toString());
      }
    }
  }

  /**
   * Wakes a marked trader and records the time, which sleep passes to ResidentRules.sleeps as the
   * ticks since waking.
   */
  public static void talkedTo(WanderingTrader trader) {
    if (!(trader.level() instanceof ServerLevel level) || !trader.hasAttached(MARK)) return;

    if (trader.isSleeping()) trader.stopSleeping();
    WOKEN.put(trader.getUUID(), level.getGameTime());
  }

  static int gifts(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null ? 0 : mark.gifts();
  }

  /**
   * Adds one gift to the stored count; newDay resets it to 0.
   */
  static void gave(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    if (mark != null) trader.setAttached(MARK, mark.withGifts(mark.gifts() + 1));
  }

  // Regard is granted for the first trade of a day only; a new day clears `traded`.
  static void traded(MinecraftServer server, WanderingTrader trader, Persona persona) {
    Mark mark = trader.getAttached(MARK);
    // While regard is disabled, traded is not set, so enabling regard later in the same day still
    // grants it on the next trade.
    if (mark == null || mark.traded() || !SkyblockConfig.get().regardEnabled) return;

    trader.setAttached(MARK, mark.withTraded());
    Regard.add(server, persona, SkyblockConfig.get().regardPerVisit, null);
  }

  // Shows the line to players within hearing range.
  private static void say(ServerLevel level, BlockPos at, Component line) {
    // Only players in the same level are checked; 48 squared gives 2304.
    for (ServerPlayer player : level.players()) {
      if (player.blockPosition().distSqr(at) <= HEAR * HEAR) Overlay.send(player, line);
    }
  }

  /**
   * Reports only whether a MARK attachment is present, whatever its contents.
   */
  public static boolean marked(WanderingTrader trader) {
    return trader.hasAttached(MARK);
  }

  // The persona this trader is marked as, or null without a mark.
  public static @Nullable Persona markedAs(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null ? null : Persona.byId(mark.persona());
  }

  // Day the offers were last laid; -1 without a mark.
  public static long stockedDay(WanderingTrader trader) {
    Mark mark = trader.getAttached(MARK);
    return mark == null ? -1L : mark.day();
  }
}
