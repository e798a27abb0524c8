/*
 * Runs the wandering trader rota on a skyblock server. tick calls update once every 20 server
 * ticks. update either watches an ongoing visit, closing it or warning players before departure,
 * or, once nextVisit is reached, spawns a persona or runs a board-only round. Every step reads and
 * writes the per-server TraderState. spawn and left record arrival and departure there,
 * composeOffers stores the laid Visit, and onTrade uses that Visit's per-slot maps to decide how
 * each trade pays reputation and what side effects follow.
 */
package no.garnera.ultimateskyblock.trader;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.maps.MapIndex;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.HuntBoard;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.festival.ArtisanGoods;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.lead.LeadState;
import no.garnera.ultimateskyblock.lead.Leads;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Wiring for the wandering trader rota: schedules visits, spawns the visiting persona,
 * composes its offers, settles its trades and handles its departure or death.
 */
public final class Trader {

  /** Caps the book tier the trader offers; replaceable through {@link #setBookTierCap}. */
  private static java.util.function.ToIntFunction<MinecraftServer> bookTierCap =
      server -> 4;

  /**
   * Static holder only; never instantiated.
   */
  private Trader() {}

  /**
   * Hooks trader deaths and delegates registration to Visitors and MapCards. On server start it
   * loads the rota's saved data, but only for skyblock servers.
   */
  public static void register() {
    // A dead trader that is the current visitor ends the visit through left. Any other trader is
    // looked up as a resident, and traders with no persona are ignored.
    ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
      if (entity instanceof WanderingTrader trader
          && trader.level() instanceof ServerLevel level
          && SkyblockState.isSkyblock(level.getServer())) {
        // Counts as killed by the crew if a player dealt the blow or last hurt it.
        boolean byCrew = source.getEntity() instanceof Player || trader.getLastHurtByPlayer() != null;
        if (isCurrent(level.getServer(), trader)) {
          left(level, byCrew);
        } else {
          Persona resident = visitor(level.getServer(), trader);
          if (resident != null) {
            Residents.died(level, trader, resident, byCrew);
          }
        }
      }
    });
    Visitors.register();
    MapCards.register();
    ServerLifecycleEvents.SERVER_STARTED.register(server -> {
      if (SkyblockState.isSkyblock(server)) {
        // Load the saved data up front.
        VoidLedger.get(server);
        LeadState.get(server);
        JournalState.get(server);
        // The returned MapIndex is discarded; the call is there for its loading side effect.
        server.overworld().getDataStorage().get(MapIndex.TYPE);
      }
    });
  }

  /** Sets the function that caps the book tier. */
  public static void setBookTierCap(java.util.function.ToIntFunction<MinecraftServer> cap) {
    // Replaces the cap for every later tier and bookCap call; the default always returns 4.
    bookTierCap = cap;
  }

  /**
   * The raw cap, without the reputation tier that tier applies.
   */
  public static int bookCap(MinecraftServer server) {
    return bookTierCap.applyAsInt(server);
  }

  /** The book tier on offer: the reputation tier, capped by the book tier cap. */
  public static int tier(MinecraftServer server) {
    // For example, reputation tier 6 with cap 4 gives 4, and reputation tier 2 with cap 4 gives 2.
    return Math.min(
        TraderState.get(server).reputationTier(server), bookTierCap.applyAsInt(server));
  }

  /**
   * When the wandering-trader gamerule is off, nothing runs: no arrivals, no departures, no
   * Visitors.tick.
   */
  public static void tick(ServerLevel level) {
    if (!level.getGameRules().get(GameRules.SPAWN_WANDERING_TRADERS)) {
      return;
    }
    // Runs when the tick count is a multiple of 20, so once a second at the normal 20 ticks per
    // second.
    if (level.getServer().getTickCount() % 20 == 0) {
      update(level);
    }
  }

  /**
   * Called once a second from tick. It handles at most one of three cases per call: an ongoing
   * visit, a board-only round, or a spawn.
   */
  public static void update(ServerLevel level) {
    MinecraftServer server = level.getServer();
    SkyblockConfig cfg = SkyblockConfig.get();
    TraderState state = TraderState.get(server);
    long now = level.getGameTime();

    // Runs before any of the early returns below, so it ticks during visits and after the run is
    // over too.
    Visitors.tick(level, state);

    // While a visit is recorded, nothing new is scheduled; the method returns after this block.
    if (state.current() != null) {
      // Close the visit if the trader is gone well past its departure; otherwise warn
      // everyone once shortly before it packs up.
      Entity trader = level.getEntity(state.current());
      // A missing entity alone doesn't close the visit; it has to be absent 6000 ticks past
      // departure. With depart at 100000, the first update after 106000 with no entity calls left,
      // not counting it as a kill.
      if (trader == null && now > state.depart() + 6000L) {
        left(level, false);
      } else if (trader != null && !state.warned()
          && now >= state.depart() - cfg.traderPackingWarningTicks) {
        // markWarned keeps the warning to once per visit. With a 1200-tick warning and depart at
        // 50000, players are told from tick 48800 on.
        state.markWarned();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
          Overlay.send(player, Component.translatable("message.ultimateskyblock.visitor_packing",
              Visitors.name(state.visit().who())).withStyle(ChatFormatting.GRAY));
        }
      }
      return;
    }
    // No visits once the run is over.
    if (TeamState.get(server).runOver()) {
      return;
    }
    // Until nextVisit is reached nothing happens. A spawn that bails out leaves nextVisit
    // unchanged, so it is retried on the next update.
    if (now >= state.nextVisit()) {
      if (Visitors.noVisits(server)) {
        // Nobody left to visit: only the board keeps turning.
        boardRound(level, state, cfg);
      } else {
        spawn(level, state, cfg);
      }
    }
  }

  /**
   * A round without a visitor: the board is posted if anything was ever traded, the hunts
   * are refilled and the next round is scheduled.
   */
  private static void boardRound(ServerLevel level, TraderState state, SkyblockConfig cfg) {
    // Runs instead of a spawn when no persona is left to visit, so the board and hunts still
    // advance on the same cadence.
    MinecraftServer server = level.getServer();
    // A poster persona is drawn and the board posted only once anything has ever been traded.
    if (state.traded()) {
      Persona poster = ResidentRules.poster(Visitors.unlocked(server), Visitors.rules(server)
          .pedlarWeight(), level.getRandom().nextDouble());
      Board.postRound(level, state, poster, tier(server));
    }
    HuntBoard.refill(server);
    // The gap is min plus nextInt(max - min + 1), then passed through pacts and charters. With min
    // 12000 and max 24000 the raw gap runs from 12000 to 24000 inclusive. Math.max keeps the bound
    // at least 1, so max below min yields exactly min.
    long gap = CharterEffects.gap(server, Pacts.traderGap(server,
        cfg.traderGapMinTicks + level.getRandom()
            .nextInt(Math.max(1, cfg.traderGapMaxTicks - cfg.traderGapMinTicks + 1))));
    // The delay passed is a visitor's stay plus the gap, the same span a real visit would take up.
    state.left(level.getGameTime(), Visitors.stay(server) + gap);
    Visitors.sync(server);
  }

  private static void spawn(ServerLevel level, TraderState state, SkyblockConfig cfg) {
    // Spectators are never picked as the player the trader comes to.
    List<ServerPlayer> living = level.players().stream().filter(p -> !p.isSpectator()).toList();
    if (living.isEmpty()) {
      return;
    }
    // This player is used only when no hitching post gives a dock.
    ServerPlayer player = living.get(level.getRandom().nextInt(living.size()));
    MinecraftServer server = level.getServer();
    // A persona already housed as a resident can't visit too; move on to the next one.
    Persona persona = VisitorOrder.who(server, state);
    if (Residents.housed(server).contains(persona)) {
      // The replacement is recorded with setNext. If there is none, the spawn is dropped and
      // retried on the next update.
      persona = VisitorOrder.next(server, state, Visitors.counters(server, state),
          Visitors.rules(server), level.getRandom().nextDouble());
      if (persona == null) {
        return;
      }
      state.setNext(persona);
    }
    // Arrive at the hitching post if there is one, otherwise near a random player.
    BlockPos dock = HitchingPost.dock(level, state, level.getRandom());
    BlockPos pos = dock != null ? dock : spawnPosition(level, player.blockPosition(), level.getRandom());
    // No standable spot found; retried on the next update.
    if (pos == null) {
      return;
    }
    WanderingTrader trader = EntityTypes.WANDERING_TRADER.spawn(level, pos, EntitySpawnReason.EVENT);
    if (trader == null) {
      return;
    }
    int stay = Visitors.stay(server);
    // Records the trader as current, with departure set to now plus the stay length.
    state.arrived(trader.getUUID(), level.getGameTime() + stay);
    // A fresh visit carrying only the persona id: no rares, bounties or lines yet, and hot index
    // -1.
    state.setVisit(new TraderState.Visit(List.of(), -1, Map.of(), persona.id(), Map.of(),
        List.of(), Map.of(), 0L, List.of(), List.of(), false, List.of()));
    // As in boardRound, the board is posted only after something has ever been traded.
    if (state.traded()) {
      Board.post(trader, level, state, persona, tier(server));
    }
    if (persona == Persona.MIRA) {
      Beastmonger.pin(server, state);
    }
    if (persona == Persona.PELL) {
      Tinker.delivered(server);
    }
    HuntBoard.refill(server);
    // The despawn delay matches the recorded stay, so the entity's own despawn lines up with the
    // rota's departure.
    trader.setDespawnDelay(stay);
    Visitors.dress(trader, persona);
    // Keep the trader around the post, or around the player it came to.
    BlockPos home = dock != null ? state.post().pos() : player.blockPosition();
    trader.setWanderTarget(home);
    // Uses the configured post radius when docked at a post, otherwise a fixed 16 blocks around
    // the player.
    trader.setHomeTo(home, dock != null ? cfg.postHomeRadius : 16);
    MerchantOffers offers = trader.getOffers();
    // rareName reads the visit in state. The empty visit set above has no rares, so a name is
    // found only if offers were laid into the state in between.
    Visitors.arrived(level, trader, state, persona, rareName(state, offers));
    if (cfg.announceTrader) {
      VisitorSounds.cue(level, pos, persona, "arrive");
    }
  }

  private static @Nullable BlockPos spawnPosition(ServerLevel level, BlockPos around, RandomSource random) {
    // Tries up to 64 random columns, each within 16 blocks on x and z, because nextInt(33) - 16
    // spans -16 to 16.
    for (int attempt = 0; attempt < 64; attempt++) {
      int x = around.getX() + random.nextInt(33) - 16;
      int z = around.getZ() + random.nextInt(33) - 16;
      // Scans 13 heights, from 4 above the centre down to 8 below, and returns the first position
      // standing on a sturdy top face with two collision-free blocks and no fluid at the feet.
      for (int y = around.getY() + 4; y >= around.getY() - 8; y--) {
        BlockPos ground = new BlockPos(x, y, z);
        BlockPos feet = ground.above();
        if (level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
            && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
            && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
            && level.getFluidState(feet).isEmpty()) {
          return feet;
        }
      }
    }
    // Every one of the 64 columns failed; the caller drops the spawn.
    return null;
  }

  /**
   * Ends the current visit: settles its goods, advances the rota and schedules the next
   * call. {@code killed} costs reputation, delays the next visit and skips the persona.
   */
  public static void left(ServerLevel level, boolean killed) {
    MinecraftServer server = level.getServer();
    SkyblockConfig cfg = SkyblockConfig.get();
    TraderState state = TraderState.get(server);
    TraderState.Visit visit = state.visit();
    // Settling comes first, so the visit's rares go back to the deck whether the trader left or
    // died.
    settle(server, visit);

    Entity entity = state.current() == null ? null : level.getEntity(state.current());
    // Only a visitor that walks off gets the parting exit and sound.
    if (entity != null && !killed) {
      Visitors.leaving(level, visit.who(), entity.position());
      VisitorSounds.cue(level, entity.blockPosition(), visit.who(), "depart");
    }

    Persona came = visit.who();
    Rota.Counters counters = Rota.after(Visitors.counters(server, state), came);
    // Read from the counters after Rota.after but before the kill penalty is applied.
    boolean summoned = counters.summoned() != null;
    long gap = CharterEffects.gap(server, Pacts.traderGap(server,
        cfg.traderGapMinTicks + level.getRandom()
            .nextInt(Math.max(1, cfg.traderGapMaxTicks - cfg.traderGapMinTicks + 1))));
    if (killed) {
      Reputation.penalise(level.getServer(), cfg.reputationKillPenalty);
      // The 24000 ticks are added after pacts and charters have scaled the gap, so they are never
      // scaled.
      gap += 24000L;
      counters = counters.killed(came, cfg.killedPersonaSkipVisits);
    }
    if (summoned) {
      // Applied after the kill penalty, so a summon also caps a kill's delay. A gap of 36000 with
      // summonTicks 6000 becomes 6000.
      gap = Math.min(gap, cfg.summonTicks);
    }
    Persona next = VisitorOrder.next(server, state, counters, Visitors.rules(server),
        level.getRandom().nextDouble());
    // With no next persona, the one who just left is set to come again.
    state.setRota(counters, next != null ? next : came, came);
    state.left(level.getGameTime(), gap);
    Visitors.sync(server);
  }

  /** Returns the visit's rares to the deck and lets the pedlar settle the visit. */
  static void settle(MinecraftServer server, TraderState.Visit visit) {
    TraderState state = TraderState.get(server);
    // A copy is built, and the visit's rare cards are appended after the existing deck before it
    // is stored back.
    List<String> deck = new java.util.ArrayList<>(state.deck());
    deck.addAll(visit.rares().values());
    state.setDeck(deck);
    Pedlar.leave(server, visit);
  }

  /** The factor that pacts and charters apply to the trader gap. */
  static double gapMultiplier(MinecraftServer server) {
    // Probes both gap steps with 1,000,000 ticks and divides by the same amount. If they yield
    // 750,000, the factor is 0.75.
    return (double) CharterEffects.gap(server, Pacts.traderGap(server, 1_000_000L)) / 1_000_000L;
  }

  /**
   * Counts bounty turn-ins while waiting for the next visit; on reaching the configured
   * count the visit may be brought forward, never pushed back.
   */
  public static void bountyTurnedIn(MinecraftServer server) {
    SkyblockConfig cfg = SkyblockConfig.get();
    TraderState state = TraderState.get(server);
    // Needs a positive bounty count, favours enabled and a hitching post; otherwise turn-ins
    // aren't counted.
    if (cfg.traderGapBountyCount <= 0 || !cfg.favoursEnabled || state.post() == null) {
      return;
    }
    // Counts only between visits and while gap time is left.
    if (state.current() != null || state.gapLeft() <= 0) {
      return;
    }
    int count = state.addGapBounty();
    // Only the turn-in whose returned count equals the setting goes on; the others return here.
    if (count != cfg.traderGapBountyCount) {
      return;
    }
    long now = server.overworld().getGameTime();
    long target = GapRules.target(state.gapLeft(), now, cfg.traderGapFloorTicks,
        gapMultiplier(server));
    // A target at or after the scheduled visit is dropped, so the visit never moves later.
    if (target >= state.nextVisit()) {
      return;
    }
    state.callBy(target);
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      Hints.deed(player, "visit_early");
    }
    // Logs the count and the target minus the gap left.
    Telemetry.note(server, "favours_visit_early", count + ":"
        + (target - state.gapLeft()), null);
  }

  /** The key a trade is remembered under. */
  public static String offerKey(MerchantOffer offer) {
    return Trades.key(offer);
  }

  public static boolean isCurrent(MinecraftServer server, WanderingTrader trader) {
    // When no visit is current, the state's current is null and this returns false.
    return trader.getUUID().equals(TraderState.get(server).current());
  }

  /** The persona of the current visitor or of a resident trader, or null. */
  public static @Nullable Persona visitor(MinecraftServer server, WanderingTrader trader) {
    if (!SkyblockState.isSkyblock(server)) {
      return null;
    }
    TraderState state = TraderState.get(server);
    return ResidentRules.persona(trader.getUUID(), state.current(),
        state.current() == null ? null : state.visit().who(), Residents.residents(server));
  }

  /** Lays a visitor's goods: the current visitor's, or a resident's. */
  public static void composeOffers(WanderingTrader trader, ServerLevel level) {
    MinecraftServer server = level.getServer();
    if (!SkyblockState.isSkyblock(server)) {
      return;
    }
    TraderState state = TraderState.get(server);
    // The current visitor's persona comes from the visit. Other traders are looked up as
    // residents, and untracked traders fall back to TAMSIN.
    boolean current = isCurrent(server, trader);
    Persona resident = current ? null : visitor(server, trader);
    // Rares are laid for the current visitor and untracked traders; residents get them only when
    // due.
    boolean rares = resident == null || Residents.raresDue(server, trader);
    Persona persona = current ? state.visit().who() : resident != null ? resident : Persona.TAMSIN;
    boolean castaway = current && VisitorOrder.castaway(server, state, persona);
    int tier = tier(server);
    Stall stall = new Stall();
    // Board slots are laid first, and only for a current visitor that isn't a castaway.
    if (current && !castaway) {
      Board.lay(trader, level, state, stall);
    }
    // Personas without a case lay no goods of their own here.
    switch (persona) {
      case TAMSIN -> Pedlar.compose(trader, level, state, stall, tier, castaway, rares);
      case NESS -> Fishmonger.compose(trader, level, state, stall);
      case MIRA -> Beastmonger.compose(trader, level, state, stall);
      case PELL -> Tinker.compose(trader, level, stall);
      default -> {
      }
    }
    // Untracked traders get no home effects and their stall is not stored.
    if (current || resident != null) {
      HomeEffects.apply(server, level, trader, persona, stall);
    }
    stall.apply(trader.getOffers(), persona == Persona.TAMSIN);
    // Storing the stall's visit is what lets onTrade map offer indices to rares, board serials and
    // lines.
    if (current) {
      state.setVisit(stall.visit(persona));
    } else if (resident != null) {
      Residents.laid(server, trader, persona, stall.visit(persona));
    }
  }

  /** A trade lands: credit reputation, record telemetry and settle the traded slot. */
  public static void onTrade(WanderingTrader trader, MerchantOffer offer) {
    if (!(trader.level() instanceof ServerLevel level)) {
      return;
    }
    // Traders with no present visit or residency are ignored, so they earn no reputation.
    Present present = Present.of(level.getServer(), trader);
    if (present == null) {
      return;
    }
    SkyblockConfig cfg = SkyblockConfig.get();
    TraderState state = TraderState.get(level.getServer());
    // This flag is what lets spawn and boardRound post the board from now on.
    state.markTraded();
    if (present.resident()) {
      Residents.traded(level.getServer(), trader, present.persona());
    } else {
      Regard.visitTraded(level.getServer(), present.persona());
    }
    if (trader.getTradingPlayer() instanceof ServerPlayer trading) {
      Hints.deed(trading, "trade_done");
    }
    // The slot index keys the visit's per-slot lookups below.
    int index = trader.getOffers().indexOf(offer);
    TraderState.Visit visit = present.visit(state);
    String card = visit.rareAt(index);
    Long serial = visit.boardAt(index);
    String line = visit.lineAt(index);
    ServerPlayer buyer = trader.getTradingPlayer() instanceof ServerPlayer p ? p : null;
    // A board trade counts for the persona that posted it.
    Persona with = visit.who();
    if (serial != null) {
      // Keeps the last posted entry with this serial and a known persona.
      for (TraderState.Posted posted : state.board()) {
        if (posted.serial() == serial && Persona.byId(posted.persona()) != null) {
          with = Persona.byId(posted.persona());
        }
      }
    }
    Homes.countTrade(level.getServer(), with);
    state.spend(Trades.spent(offer));
    Telemetry.count(level.getServer(), buyer, "emeralds_out", Trades.spent(offer));
    if (offer.getResult().is(Items.EMERALD)) {
      Telemetry.count(level.getServer(), buyer, "emeralds_in", offer.getResult().getCount());
    }
    // Marks a first trade for the outpost map card; the returned flag is not used.
    if ("ultimateskyblock:wandering_trader/rare/outpost_map".equals(visit.rares().get(Integer.toString(index)))) {
      state.firstTrade("card:ultimateskyblock:wandering_trader/rare/outpost_map");
    }
    // The first-offer bonus is paid only when firstTrade reports this key as new, on top of any
    // reward below.
    if (state.firstTrade(Trades.key(offer))) {
      Reputation.earn(level.getServer(), cfg.reputationFirstOffer, Reputation.Source.TRADE, buyer);
    }
    // Branches are tried in order: board slot, plain bounty, rare card, tagged line, then an
    // ordinary trade, and only the first match pays.
    if (serial != null) {
      // A board slot: settle from its record, which may already be gone.
      TraderState.Posted posted = state.use(serial);
      if (posted != null && "wanted".equals(posted.kind())) {
        Reputation.earn(level.getServer(), cfg.reputationPerWanted, Reputation.Source.WANTED, buyer);
        Fishmonger.landed(level, trader, buyer, state);
      } else {
        // The hot bounty pays double.
        Reputation.earn(level.getServer(), cfg.reputationPerBounty
            * (index == visit.hot() ? 2 : 1), Reputation.Source.BOUNTY, buyer);
        if (buyer != null) {
          Hints.on(buyer, "bounty_first");
        }
        if (Leads.bountyTurnedIn(level, trader, visit.lines())) {
          Trades.resend(trader);
        }
      }
      // Listeners run only for board slots and plain bounties.
      BOUNTY_LISTENERS.forEach(listener -> listener.accept(level));
      Visitors.sync(level.getServer());
    } else if (visit.bounties().contains(index)) {
      Reputation.earn(level.getServer(), cfg.reputationPerBounty, Reputation.Source.BOUNTY, buyer);
      BOUNTY_LISTENERS.forEach(listener -> listener.accept(level));
    } else if (card != null) {
      Reputation.earn(level.getServer(), cfg.reputationPerRare, Reputation.Source.RUG, buyer);
      Telemetry.note(level.getServer(), "rug_card", card, buyer);
      // The visit returned by the pedlar replaces the stored one for this visitor or resident.
      present.setVisit(state, Pedlar.boughtCard(trader, level, state, visit, index, card));
    } else if (line != null) {
      traded(trader, level, state, present, index, line, buyer);
    } else {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
    }
  }

  /** Settles a trade from one of the visit's tagged lines. */
  private static void traded(WanderingTrader trader, ServerLevel level, TraderState state, Present present, int index, String line, @Nullable ServerPlayer buyer) {
    SkyblockConfig cfg = SkyblockConfig.get();
    if (line.startsWith("lost:")) {
      TraderState.Visit visit = present.visit(state);
      // The pedlar returns an updated visit for the lost slot, which replaces the stored one.
      present.setVisit(state, Pedlar.boughtLost(visit, index));
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
    } else if (line.startsWith("charter:")) {
      Charters.bought(trader, present.visit(state), line.substring("charter:".length()));
    } else if (line.startsWith("animal:")) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
      Beastmonger.boughtAnimal(trader, level, state, present.visit(state), line.substring("animal:".length()), buyer);
    } else if ("lead".equals(line)) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
      Leads.bought(level.getServer(), trader.getOffers().get(index), buyer);
    } else if ("larder".equals(line) || "smoked".equals(line)) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
      ArtisanGoods.sold(level, trader, trader.getOffers().get(index));
    } else if ("fish".equals(line)) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
      Fishmonger.mutationPremium(level, trader.getOffers().get(index), buyer);
    } else if ("trophy".equals(line)) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrophy, Reputation.Source.TROPHY, buyer);
    } else if (line.startsWith("islet_map:")) {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
      Telemetry.note(level.getServer(), "wares_islet_map", line.substring("islet_map:".length()), buyer);
    } else {
      Reputation.earn(level.getServer(), cfg.reputationPerTrade, Reputation.Source.TRADE, buyer);
    }
  }

  /** Listeners told when a bounty trade lands. */
  private static final List<Consumer<ServerLevel>> BOUNTY_LISTENERS = new java.util.ArrayList<>();

  /**
   * Listeners are called in the order they were added.
   */
  public static void onBounty(Consumer<ServerLevel> listener) {
    BOUNTY_LISTENERS.add(listener);
  }

  /**
   * The name of the first rare on offer, with a hover showing the full item, or null.
   */
  private static @Nullable Component rareName(TraderState state, MerchantOffers offers) {
    // Keys are offer indices stored as strings. The first key, in the map's own order, that points
    // inside the offer list wins.
    for (String index : state.visit().rares().keySet()) {
      int i = Integer.parseInt(index);
      // Skips rares whose slot lies past the offers actually present.
      if (i >= offers.size()) {
        continue;
      }
      ItemStack rare = offers.get(i).getResult();
      return rare.getHoverName().copy().withStyle(Style.EMPTY
          .withHoverEvent(new HoverEvent.ShowItem(ItemStackTemplate.fromNonEmptyStack(rare))));
    }
    return null;
  }

}
