package no.garnera.ultimateskyblock.trader;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Contract;
import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.credit.VoidLedger;

import org.jspecify.annotations.Nullable;

/**
 * Saved trader data: the visit schedule, the visit in hand, reputation, the deck, the rota,
 * the board and the sinks. Leaving resets the visit in hand but not the reputation or the deck.
 */
public class TraderState extends LazyData {

    /**
     * What the current visit was dealt.
     *
     * @param persona  id of the persona standing this visit
     * @param held     ticks the departure was held back this visit
     * @param favours  how often each favour was taken this visit
     * @param fines    fines counted this visit
     */
    public record Visit(List<Integer> bounties, int hot, Map<String, String> rares, String persona, Map<String, Long> board, List<Integer> rug,
                        Map<String, String> lines, long held, List<String> served, List<String> orders, boolean punch, List<VoidLedger.Entry> lost,
                        Map<String, Integer> favours, int fines) {
        static final Codec<Visit> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.listOf().fieldOf("bounties").forGetter(Visit::bounties),
                Codec.INT.fieldOf("hot").forGetter(Visit::hot),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("rares").forGetter(Visit::rares),
                Codec.STRING.optionalFieldOf("persona", "tamsin").forGetter(Visit::persona),
                Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("board", Map.of()).forGetter(Visit::board),
                Codec.INT.listOf().optionalFieldOf("rug", List.of()).forGetter(Visit::rug),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("lines", Map.of()).forGetter(Visit::lines),
                Codec.LONG.optionalFieldOf("held", 0L).forGetter(Visit::held),
                Codec.STRING.listOf().optionalFieldOf("served", List.of()).forGetter(Visit::served),
                Codec.STRING.listOf().optionalFieldOf("orders", List.of()).forGetter(Visit::orders),
                Codec.BOOL.optionalFieldOf("punch", false).forGetter(Visit::punch),
                VoidLedger.Entry.CODEC.listOf().optionalFieldOf("lost", List.of()).forGetter(Visit::lost),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("favours", Map.of()).forGetter(Visit::favours),
                Codec.INT.optionalFieldOf("fines", 0).forGetter(Visit::fines)
        ).apply(i, Visit::new));

        /**
         * A hot of -1 marks the empty visit that each arrival and departure resets to.
         */
        static final Visit NONE = new Visit(List.of(), -1, Map.of(), "tamsin", Map.of(), List.of(), Map.of(), 0L, List.of(), List.of(), false, List.of());

        public Visit(List<Integer> bounties, int hot, Map<String, String> rares, String persona, Map<String, Long> board,
                     List<Integer> rug, Map<String, String> lines, long held, List<String> served, List<String> orders,
                     boolean punch, List<VoidLedger.Entry> lost, Map<String, Integer> favours) {
            this(bounties, hot, rares, persona, board, rug, lines, held, served, orders, punch, lost, favours, 0);
        }

        public Visit(List<Integer> bounties, int hot, Map<String, String> rares, String persona, Map<String, Long> board,
                     List<Integer> rug, Map<String, String> lines, long held, List<String> served, List<String> orders,
                     boolean punch, List<VoidLedger.Entry> lost) {
            // Older constructors fill the newer fields with their empty defaults: no favours and
            // zero fines.
            this(bounties, hot, rares, persona, board, rug, lines, held, served, orders, punch, lost, Map.of());
        }

        public Visit(List<Integer> bounties, int hot, Map<String, String> rares) {
            this(bounties, hot, rares, "tamsin", Map.of(), List.of(), Map.of(), 0L, List.of(), List.of(), false, List.of(), Map.of());
        }

        public Visit {
            // Immutable copies so a Visit cannot change after it is built; every with-method makes
            // a new one.
            bounties = List.copyOf(bounties);
            rares = Map.copyOf(rares);
            board = Map.copyOf(board);
            rug = List.copyOf(rug);
            lines = Map.copyOf(lines);
            served = List.copyOf(served);
            orders = List.copyOf(orders);
            lost = List.copyOf(lost);
            favours = Map.copyOf(favours);
        }

        /** The rare entry for an offer, if any. */
        public @Nullable String rareAt(int offer) { return rares.get(Integer.toString(offer)); }
        /** The line for an offer, if any. */
        public @Nullable String lineAt(int offer) { return lines.get(Integer.toString(offer)); }

        /** The board entry for an offer, if any. */
        public @Nullable Long boardAt(int offer) { return board.get(Integer.toString(offer)); }

        /** The persona of this visit, falling back to Tamsin for an unknown id. */
        public Persona who() {
            Persona chosen = Persona.byId(persona);
            // An unknown persona id falls back to Tamsin instead of failing, so saves with a
            // removed persona still load.
            return chosen == null ? Persona.TAMSIN : chosen;
        }

        Visit withRares(Map<String, String> fresh) { return new Visit(bounties, hot, fresh, persona, board, rug, lines, held, served, orders, punch, lost, favours, fines); }
        Visit withHeld(long added) { return new Visit(bounties, hot, rares, persona, board, rug, lines, added, served, orders, punch, lost, favours, fines); }
        Visit withServed(List<String> fresh) { return new Visit(bounties, hot, rares, persona, board, rug, lines, held, fresh, orders, punch, lost, favours, fines); }
        Visit withLines(Map<String, String> fresh) { return new Visit(bounties, hot, rares, persona, board, rug, fresh, held, served, orders, punch, lost, favours, fines); }
        Visit withBoard(List<Integer> fresh, Map<String, Long> wants) { return new Visit(fresh, hot, rares, persona, wants, rug, lines, held, served, orders, punch, lost, favours, fines); }
        Visit withRug(List<Integer> fresh) { return new Visit(bounties, hot, rares, persona, board, fresh, lines, held, served, orders, punch, lost, favours, fines); }

        /** How often a favour was taken this visit. */
        public int favourTaken(String id) { return favours.getOrDefault(id, 0); }

        Visit withFavour(String id) {
            Map<String, Integer> counts = new HashMap<>(favours);
            // The first take of a favour stores 1, and each later take adds one.
            counts.merge(id, 1, Integer::sum);
            return new Visit(bounties, hot, rares, persona, board, rug, lines, held, served, orders, punch, lost, counts, fines);
        }

        /** One more fine this visit. */
        Visit withFine() { return new Visit(bounties, hot, rares, persona, board, rug, lines, held, served, orders, punch, lost, favours, fines + 1); }

        Visit withOrders(List<String> fresh) { return new Visit(bounties, hot, rares, persona, board, rug, lines, held, served, fresh, punch, lost, favours, fines); }
    }

    /**
     * One offer on the board. Saves without a kind read as a bounty.
     *
     * @param left    uses left in it
     * @param serial  its posting order; the board sorts by it
     * @param persona id of the persona who posted it
     * @param kind    what sort of offer it is
     * @param want    what is wanted
     * @param count   how much is wanted
     * @param grade   the grade it must be, or empty
     * @param pay     what clearing it pays
     */
    public record Posted(String trade, int left, long serial, String persona, String kind, String want, int count, String grade, int pay) {
        static final Codec<Posted> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("trade").forGetter(Posted::trade),
                Codec.INT.fieldOf("left").forGetter(Posted::left),
                Codec.LONG.fieldOf("serial").forGetter(Posted::serial),
                Codec.STRING.optionalFieldOf("persona", "tamsin").forGetter(Posted::persona),
                Codec.STRING.optionalFieldOf("kind", "bounty").forGetter(Posted::kind),
                Codec.STRING.optionalFieldOf("want", "").forGetter(Posted::want),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Posted::count),
                Codec.STRING.optionalFieldOf("grade", "").forGetter(Posted::grade),
                Codec.INT.optionalFieldOf("pay", 1).forGetter(Posted::pay)
        ).apply(i, Posted::new));

        /** A copy with one use fewer. */
        Posted used() { return new Posted(trade, left - 1, serial, persona, kind, want, count, grade, pay); }
    }

    /**
     * The rota's saved memory.
     *
     * @param since     visits since each persona last appeared, by {@link Persona#id()}
     * @param unlocked  ids of the unlocked personas
     * @param fresh     ids of the fresh personas
     * @param skip      the skip count per persona; only counts above 0 are stored
     * @param summoned  id of the summoned persona, or empty
     * @param next      id of who comes next
     * @param history   ids of recent visitors, newest last, capped at {@link #HISTORY}
     * @param heralded  whether the next visit has been heralded
     * @param met       ids of every persona met
     */
    public record RotaData(Map<String, Integer> since, List<String> unlocked, List<String> fresh, Map<String, Integer> skip,
                           String summoned, String next, List<String> history, boolean heralded, List<String> met) {
        static final Codec<RotaData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("since", Map.of()).forGetter(RotaData::since),
                Codec.STRING.listOf().optionalFieldOf("unlocked", List.of()).forGetter(RotaData::unlocked),
                Codec.STRING.listOf().optionalFieldOf("fresh", List.of()).forGetter(RotaData::fresh),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("skip", Map.of()).forGetter(RotaData::skip),
                Codec.STRING.optionalFieldOf("summoned", "").forGetter(RotaData::summoned),
                Codec.STRING.optionalFieldOf("next", "tamsin").forGetter(RotaData::next),
                Codec.STRING.listOf().optionalFieldOf("history", List.of()).forGetter(RotaData::history),
                Codec.BOOL.optionalFieldOf("heralded", false).forGetter(RotaData::heralded),
                Codec.STRING.listOf().optionalFieldOf("met", List.of()).forGetter(RotaData::met)
        ).apply(i, RotaData::new));

        static final RotaData NEW = new RotaData(Map.of(), List.of(), List.of(), Map.of(), "", "tamsin", List.of(), false, List.of());
    }

    /**
     * Lasting records: the punch card and what has been bought, paid and posted.
     *
     * @param stamps     punch-card stamps, capped at the card size
     * @param spent      emeralds counted toward the next stamp
     * @param pinned     the pinned card
     * @param seen       the last name seen for each card
     * @param charters   the charters recorded
     * @param wilds      the wilds group
     * @param first      keys of trades already made once
     * @param wanted     the wanted count
     * @param milestones trade milestones already paid
     * @param serial     the last board serial handed out
     * @param orders     the stored contracts
     */
    public record Sinks(int stamps, int spent, String pinned, Map<String, String> seen, List<String> charters,
                        String wilds, List<String> first, int wanted, List<Integer> milestones, long serial,
                        List<Contract> orders) {
        static final Codec<Sinks> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("stamps", 0).forGetter(Sinks::stamps),
                Codec.INT.optionalFieldOf("spent", 0).forGetter(Sinks::spent),
                Codec.STRING.optionalFieldOf("pinned", "").forGetter(Sinks::pinned),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("seen", Map.of()).forGetter(Sinks::seen),
                Codec.STRING.listOf().optionalFieldOf("charters", List.of()).forGetter(Sinks::charters),
                Codec.STRING.optionalFieldOf("wilds", "").forGetter(Sinks::wilds),
                Codec.STRING.listOf().optionalFieldOf("first", List.of()).forGetter(Sinks::first),
                Codec.INT.optionalFieldOf("wanted", 0).forGetter(Sinks::wanted),
                Codec.INT.listOf().optionalFieldOf("milestones", List.of()).forGetter(Sinks::milestones),
                Codec.LONG.optionalFieldOf("serial", 0L).forGetter(Sinks::serial),
                Contract.CODEC.listOf().optionalFieldOf("orders", List.of()).forGetter(Sinks::orders)
        ).apply(i, Sinks::new));

        static final Sinks NEW = new Sinks(0, 0, "", Map.of(), List.of(), "", List.of(), 0, List.of(), 0L, List.of());
    }

    /** Favour counters kept across visits. */
    public record Favours(int iceMissed) {
        static final Codec<Favours> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("ice_missed", 0).forGetter(Favours::iceMissed)
        ).apply(i, Favours::new));

        static final Favours NEW = new Favours(0);
    }

    public static final Codec<TraderState> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.LONG.optionalFieldOf("next_visit", -1L).forGetter(s -> s.nextVisit),
                    UUIDUtil.CODEC.optionalFieldOf("current").forGetter(s -> Optional.ofNullable(s.current)),
                    Codec.LONG.optionalFieldOf("depart", 0L).forGetter(s -> s.depart),
                    Codec.INT.optionalFieldOf("visits", 0).forGetter(s -> s.visits),
                    Codec.INT.optionalFieldOf("reputation", 0).forGetter(s -> s.reputation),
                    Codec.STRING.listOf().optionalFieldOf("deck", List.of()).forGetter(s -> s.deck),
                    Visit.CODEC.optionalFieldOf("visit", Visit.NONE).forGetter(s -> s.visit),
                    Codec.BOOL.optionalFieldOf("warned", false).forGetter(s -> s.warned),
                    Codec.BOOL.optionalFieldOf("traded").forGetter(s -> Optional.of(s.traded)),
                    RotaData.CODEC.optionalFieldOf("rota", RotaData.NEW).forGetter(s -> s.rota),
                    Posted.CODEC.listOf().optionalFieldOf("board", List.of()).forGetter(s -> s.board),
                    Sinks.CODEC.optionalFieldOf("sinks", Sinks.NEW).forGetter(s -> s.sinks),
                    GlobalPos.CODEC.optionalFieldOf("post").forGetter(s -> Optional.ofNullable(s.post)),
                    Codec.LONG.optionalFieldOf("gap_left", 0L).forGetter(s -> s.gapLeft),
                    Codec.INT.optionalFieldOf("gap_bounties", 0).forGetter(s -> s.gapBounties),
                    Favours.CODEC.optionalFieldOf("favours", Favours.NEW).forGetter(s -> s.favours)
            ).apply(instance, TraderState::new));

    public static final SavedDataType<TraderState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "trader"),
            TraderState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /** The tick the last trader left, and the bounties counted since. */
    private long gapLeft;
    private int gapBounties;

    private long nextVisit;
    private @Nullable UUID current;
    private long depart;
    private int visits;
    private int reputation;
    private List<String> deck;
    private Visit visit;
    private boolean warned;
    private boolean traded;
    private RotaData rota;
    private List<Posted> board;
    private Sinks sinks;
    /** The trader's post, or null when none is set. */
    private @Nullable GlobalPos post;

    private Favours favours;

    public TraderState() {
        // Traded is given as false here, so a new state does not use the old-save guess from
        // reputation and visits.
        this(-1L, Optional.empty(), 0L, 0, 0, List.of(), Visit.NONE, false, Optional.of(false), RotaData.NEW, List.of(), Sinks.NEW, Optional.empty(), 0L, 0, Favours.NEW);
    }

    private TraderState(long nextVisit, Optional<UUID> current, long depart, int visits, int reputation,
                        List<String> deck, Visit visit, boolean warned, Optional<Boolean> traded, RotaData rota,
                        List<Posted> board, Sinks sinks, Optional<GlobalPos> post, long gapLeft, int gapBounties,
                        Favours favours) {
        this.nextVisit = nextVisit;
        this.current = current.orElse(null);
        this.depart = depart;
        this.visits = visits;
        this.reputation = reputation;
        // Mutable copies, because deck and board are edited in place.
        this.deck = new ArrayList<>(deck);
        this.visit = visit;
        this.warned = warned;
        // An absent flag is an old save: a player with reputation or more than one visit has traded.
        this.traded = traded.orElse(reputation > 0 || visits > 1);
        this.rota = rota;
        this.board = new ArrayList<>(board);
        this.sinks = sinks;
        this.post = post.orElse(null);
        this.gapLeft = gapLeft;
        this.gapBounties = gapBounties;
        this.favours = favours;
    }

    public static TraderState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    // --- the clock ------------------------------------------------------------------------

    /** The configured first-visit tick until a visit is booked; afterwards the booked tick. */
    public long nextVisit() {
        // A negative stored tick means no visit was booked yet; the config value is read on each
        // call, so the first visit follows config changes until something books a tick.
        return nextVisit < 0 ? SkyblockConfig.get().traderFirstVisitTick : nextVisit;
    }

    /** Push the first visit back to at least {@code tick}, while no trader has come yet. */
    public void firstVisitNotBefore(long tick) {
        // Applies only before any trader has come and while none is present; once a visit has
        // happened, use delayTo instead.
        if (visits == 0 && current == null && nextVisit() < tick) {
            nextVisit = tick;
            setDirty();
        }
    }

    /** No visit before {@code tick}, and never sooner than already booked. */
    public void delayTo(long tick) {
        // Compares against the effective tick, so before booking it pushes past the configured
        // first-visit tick.
        if (nextVisit() < tick) {
            nextVisit = tick;
            setDirty();
        }
    }

    /** Bring the next visit forward to {@code tick} if it is booked later. */
    public void callBy(long tick) {
        // Only moves the visit earlier; a later tick leaves the booking and the herald flag
        // untouched.
        if (tick < nextVisit()) {
            nextVisit = tick;
            // The rebooked visit has not been heralded yet.
            rota = new RotaData(rota.since(), rota.unlocked(), rota.fresh(), rota.skip(),
                    rota.summoned(), rota.next(), rota.history(), false, rota.met());
            setDirty();
        }
    }

    public @Nullable UUID current() { return current; }
    public long depart() { return depart; }
    public int visits() { return visits; }
    public boolean warned() { return warned; }
    /** Whether the player has traded; once set it stays set. */
    public boolean traded() { return traded; }
    public void markTraded() {
        if (!traded) {
            traded = true;
            setDirty();
        }
    }
    public void markWarned() {
        warned = true;
        setDirty();
    }

    // --- the visit in hand -----------------------------------------------------------------

    public void arrived(UUID trader, long depart) {
        this.current = trader;
        this.depart = depart;
        this.visits++;
        this.warned = false;
        // Each arrival starts from an empty visit, so held time, favours and fines from the last
        // visit do not carry over.
        this.visit = Visit.NONE;
        setDirty();
    }

    /** Push the departure back and add the time to the visit's held total. */
    public void hold(long ticks) {
        this.depart += ticks;
        // Held keeps the total for this visit only, since both arrived and left reset the visit.
        this.visit = visit.withHeld(visit.held() + ticks);
        setDirty();
    }

    public void left(long now, long gap) {
        this.current = null;
        // Books the next visit gap ticks after leaving and restarts the bounty count for the new
        // gap.
        this.nextVisit = now + gap;
        this.gapLeft = now;
        this.gapBounties = 0;
        this.visit = Visit.NONE;
        setDirty();
    }

    /** The stored ice-missed count. */
    public int iceMissed() {
        return favours.iceMissed();
    }

    public void setIceMissed(int missed) {
        // Writes and marks dirty only on a change, so repeated calls with the same count cost
        // nothing.
        if (missed != iceMissed()) {
            this.favours = new Favours(missed);
            setDirty();
        }
    }

    /** The tick the last trader left. */
    public long gapLeft() { return gapLeft; }
    /** Bounties counted since the last trader left. */
    public int gapBounties() { return gapBounties; }
    /** One more bounty since the last trader left. @return the running total */
    public int addGapBounty() {
        // No cap here; the count resets only when a trader leaves.
        this.gapBounties++;
        setDirty();
        return gapBounties;
    }

    public Visit visit() { return visit; }

    public void setVisit(Visit visit) {
        this.visit = visit;
        setDirty();
    }

    // --- standing and the deck ---------------------------------------------------------------

    public int reputation() { return reputation; }

    public void addReputation(int amount) {
        // Reputation never falls below zero; a loss larger than the current value leaves 0.
        this.reputation = Math.max(0, reputation + amount);
        setDirty();
    }

    /** The reputation tier ({@link ReputationRules#tier}). */
    public int reputationTier(MinecraftServer server) {
        return ReputationRules.tier(reputation, Reputation.thresholds(server));
    }

    /** The first threshold above the current reputation, otherwise {@code -1}. */
    public int nextThreshold(MinecraftServer server) {
        for (int at : Reputation.thresholds(server)) {
            // Relies on the thresholds being in rising order; the first one not yet reached is
            // returned.
            if (reputation < at) return at;
        }
        return -1;
    }

    public List<String> deck() { return deck; }

    /** Replace the deck. */
    public void setDeck(List<String> cards) {
        this.deck = new ArrayList<>(cards);
        setDirty();
    }

    /** How many copies of each card the deck holds. */
    public Map<String, Integer> deckCounts() {
        Map<String, Integer> counts = new HashMap<>();
        // Counts copies, so a card held twice maps to 2.
        for (String card : deck) counts.merge(card, 1, Integer::sum);
        return counts;
    }

    // --- the rota -------------------------------------------------------------------------

    public RotaData rota() { return rota; }

    /** The rota as counters; unknown persona ids are dropped on read. */
    public Rota.Counters counters() {
        Map<Persona, Integer> sinceMap = new EnumMap<>(Persona.class);
        // Ids with no persona are dropped here, so they are lost from the save at the next
        // setRota.
        rota.since().forEach((id, n) -> { var p = Persona.byId(id); if (p != null) sinceMap.put(p, n); });
        Map<Persona, Integer> skipMap = new EnumMap<>(Persona.class);
        rota.skip().forEach((id, n) -> { var p = Persona.byId(id); if (p != null) skipMap.put(p, n); });
        return new Rota.Counters(sinceMap,
                personas(rota.unlocked()),
                List.copyOf(personas(rota.fresh())),
                skipMap, traded, Persona.byId(rota.summoned()));
    }

    /** Store the rota counters, who comes next, and who just came.
     *  The history keeps the {@link #HISTORY} newest entries; zero skips are dropped.
     *  The met list is kept as it is, and the next visit is not heralded yet. */
    public void setRota(Rota.Counters counters, Persona next, @Nullable Persona came) {
        Map<String, Integer> since = new HashMap<>();
        counters.since().forEach((p, n) -> since.put(p.id(), n));
        Map<String, Integer> skip = new HashMap<>();
        // Only skips above zero are stored, matching the rule on RotaData.skip.
        counters.skip().forEach((p, n) -> { if (n > 0) skip.put(p.id(), n); });
        List<String> history = new ArrayList<>(rota.history());
        if (came != null) {
            history.add(came.id());
            while (history.size() > HISTORY) history.removeFirst();
        }
        this.rota = new RotaData(since, ids(counters.unlocked()), ids(counters.fresh()), skip,
                counters.summoned() == null ? "" : counters.summoned().id(), next.id(), history, false, rota.met());
        setDirty();
    }

    /** How many recent visitors the rota history keeps. */
    private static final int HISTORY = 128;

    /** Who comes next, falling back to {@link Persona#TAMSIN} for an unknown id. */
    public Persona next() {
        var next = Persona.byId(rota.next());
        return next == null ? Persona.TAMSIN : next;
    }

    /** Set who comes next. */
    public void setNext(Persona next) {
        this.rota = new RotaData(rota.since(), rota.unlocked(), rota.fresh(), rota.skip(),
                rota.summoned(), next.id(), rota.history(), rota.heralded(), rota.met());
        setDirty();
    }

    /** Whether a persona is unlocked; Tamsin always is. */
    public boolean unlocked(Persona persona) {
        return persona == Persona.TAMSIN || rota.unlocked().contains(persona.id());
    }

    /** Mark the next visit as heralded. */
    public void markHeralded() {
        this.rota = new RotaData(rota.since(), rota.unlocked(), rota.fresh(), rota.skip(),
                rota.summoned(), rota.next(), rota.history(), true, rota.met());
        setDirty();
    }

    /** Record that a persona was met — true only the first time. */
    public boolean meet(Persona persona) {
        // Met ids are only ever added, so this is true just once for each persona.
        if (rota.met().contains(persona.id())) return false;
        List<String> met = new ArrayList<>(rota.met());
        met.add(persona.id());
        this.rota = new RotaData(rota.since(), rota.unlocked(), rota.fresh(), rota.skip(),
                rota.summoned(), rota.next(), rota.history(), rota.heralded(), met);
        setDirty();
        return true;
    }

    private static Set<Persona> personas(List<String> ids) {
        // A LinkedHashSet keeps saved order and collapses repeated ids.
        Set<Persona> out = new LinkedHashSet<>();
        for (String id : ids) {
            var p = Persona.byId(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    private static List<String> ids(Iterable<Persona> personas) {
        List<String> out = new ArrayList<>();
        for (Persona p : personas) out.add(p.id());
        return out;
    }

    // --- the board ---------------------------------------------------------------------------

    /** The offers on the board, oldest first. */
    public List<Posted> board() {
        List<Posted> ordered = new ArrayList<>(board);
        // Sorting a copy by serial gives posting order however the list was edited; use() replaces
        // an offer in place and removes it when spent.
        ordered.sort(Comparator.comparingLong(Posted::serial));
        return ordered;
    }

    /** Post an offer under the next serial and store that serial. Returns the posted offer. */
    public Posted post(String trade, int uses, Persona by, String kind, String want, int count, String grade, int pay) {
        // Serials are the last one stored plus one, so they rise with every post and are never
        // reused, even after clearBoard, because the counter lives in the sinks.
        Posted offer = new Posted(trade, uses, sinks.serial + 1, by.id(), kind, want, count, grade, pay);
        board.add(offer);
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted, sinks.milestones, offer.serial, sinks.orders));
        return offer;
    }

    /** Spend one use of the offer with {@code serial}; it leaves the board when used up.
     *  @return the offer as it was before, or null if it is not posted */
    public @Nullable Posted use(long serial) {
        for (int i = 0; i < board.size(); i++) {
            Posted offer = board.get(i);
            // Serials are unique, so the first match is the only one; the offer returned is the
            // one before the use, and its left is one higher than what stays on the board.
            if (offer.serial == serial) {
                Posted left = offer.used();
                // An offer posted with zero or fewer uses leaves the board on its first use, since
                // left drops to minus one or lower.
                if (left.left <= 0) board.remove(i);
                else board.set(i, left);
                setDirty();
                return offer;
            }
        }
        return null;
    }

    public void clearBoard() {
        board.clear();
        setDirty();
    }

    // --- the sinks ------------------------------------------------------------------------------

    public Sinks sinks() { return sinks; }

    public void setSinks(Sinks sinks) {
        this.sinks = sinks;
        setDirty();
    }

    // --- the stall ------------------------------------------------------------------------------

    public @Nullable GlobalPos post() { return post; }

    /** Set the post, or clear it with null. */
    public void setPost(@Nullable GlobalPos post) {
        this.post = post;
        setDirty();
    }

    // --- the sinks ------------------------------------------------------------------------------

    /**
     * Count spent emeralds toward punch-card stamps. Negative amounts count as none; the
     * remainder carries over, and stamps are capped at the card size.
     */
    public void spend(int emeralds) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int spent = sinks.spent + Math.max(0, emeralds);
        int stamps = sinks.stamps;
        // A configured value below 1 is treated as 1, so the division and remainder below can
        // never divide by zero.
        int per = Math.max(1, cfg.punchEmeralds);
        // Example: with 7 spent carried over, 10 more and per of 8, 17 makes 2 stamps and leaves 1
        // toward the next.
        stamps += spent / per;
        spent %= per;
        // The cap drops stamps beyond the card size rather than holding them, while the remainder
        // in spent still carries over.
        setSinks(new Sinks(Math.min(stamps, cfg.punchCardSize), spent, sinks.pinned, sinks.seen, sinks.charters,
                sinks.wilds, sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Set the stamps outright, clamped to the card size. */
    public void setStamps(int stamps) {
        var cfg = no.garnera.ultimateskyblock.SkyblockConfig.get();
        // Clamped to zero from below as well, so a negative count stores as 0.
        setSinks(new Sinks(Math.max(0, Math.min(stamps, cfg.punchCardSize)), sinks.spent, sinks.pinned, sinks.seen,
                sinks.charters, sinks.wilds, sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Remember the last name seen for a card; an unchanged name is not rewritten. */
    public void see(String card, String printHash) {
        // Skips the write and the dirty mark when the name is unchanged.
        if (printHash.equals(sinks.seen.get(card))) return;
        // A TreeMap keeps the seen names sorted by card.
        var seen = new TreeMap<>(sinks.seen);
        seen.put(card, printHash);
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Pin a card. */
    public void setPinned(String card) {
        setSinks(new Sinks(sinks.stamps, sinks.spent, card, sinks.seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Whether {@code charter} is recorded. */
    public boolean hasCharter(String charter) { return sinks.charters.contains(charter); }

    /** Record a charter. */
    public void addCharter(String charter) {
        var charters = new ArrayList<>(sinks.charters);
        // Duplicates are not checked here; call hasCharter first to keep each charter once.
        charters.add(charter);
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, charters, sinks.wilds,
                sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Set the wilds group. */
    public void setWilds(String group) {
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, group,
                sinks.first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
    }

    /** Record a trade key. @return true the first time only */
    public boolean firstTrade(String kind) {
        // Returns false without a write when the key is already recorded, so each key is stored
        // once.
        if (sinks.first.contains(kind)) return false;
        var first = new ArrayList<>(sinks.first);
        first.add(kind);
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, sinks.wilds,
                first, sinks.wanted, sinks.milestones, sinks.serial, sinks.orders));
        return true;
    }

    /** Increment the wanted count. @return the new count */
    public int landWanted() {
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted + 1, sinks.milestones, sinks.serial, sinks.orders));
        return sinks.wanted;
    }

    /** Mark a trade milestone paid. @return false if it already was */
    public boolean payMilestone(int trades) {
        // Each milestone is paid only once; a repeat call returns false and changes nothing.
        if (sinks.milestones.contains(trades)) return false;
        var paid = new ArrayList<>(sinks.milestones);
        paid.add(trades);
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted, paid, sinks.serial, sinks.orders));
        return true;
    }

    /** Replace the stored contracts. */
    public void setOrders(java.util.List<Contract> orders) {
        setSinks(new Sinks(sinks.stamps, sinks.spent, sinks.pinned, sinks.seen, sinks.charters, sinks.wilds,
                sinks.first, sinks.wanted, sinks.milestones, sinks.serial, java.util.List.copyOf(orders)));
    }
}
