package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.contract.HuntRefillRules;
import no.garnera.ultimateskyblock.contract.NoticeState;
import no.garnera.ultimateskyblock.contract.Notices;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.skill.perks.Tells;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Beastmonger;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;

import org.jspecify.annotations.Nullable;

/**
 * The Hunt Board: one block in the world holds the crew's contracts. Contracts are
 * drawn from sighted kinds, credited to the whole crew, and pay marks, streak rewards
 * and pinned boss and grudge rows.
 */
public final class HuntBoard {

    private static final int TICKS = 20;
    /** Kinds that never get an Edge contract. */
    private static final Set<String> NO_EDGE = Set.of("minecraft:phantom", "minecraft:ghast", "minecraft:blaze",
            "minecraft:vex", "minecraft:shulker");
    /** Draw weight per contract type, indexed by ordinal. */
    private static final int[] WEIGHTS = {4, 3, 2, 2};
    /** Progress counter for finished contracts. */
    public static final String CONTRACTS = "ultimateskyblock:hunt_contracts";
    /** Perf label for the lantern update. */
    public static final String LANTERN_LABEL = "bestiary.board_lantern";

    private HuntBoard() {
    }

    /**
     * Counts one finished contract for the given player, or for the first real player
     * online when nobody is given.
     */
    public static void counted(final MinecraftServer server, final @Nullable ServerPlayer who) {
        // A null player picks the first real player online. When nobody is online, nothing is
        // counted.
        final ServerPlayer player = who != null ? who
                : server.getPlayerList().getPlayers().stream().filter(p -> !(p instanceof FakePlayer)).findFirst().orElse(null);
        if (player != null) Progress.addCounter(player, CONTRACTS, 1);
    }

    /** Raises the team's contract counter up to the board's finished count. */
    public static void seed(final MinecraftServer server) {
        if (!active(server)) return;
        final TeamState team = TeamState.get(server);
        // ChainRules.seedDelta compares the board's done count with the team counter, and only a
        // positive result is added, so the team counter is only ever raised here and never
        // lowered.
        final int delta = ChainRules.seedDelta(HuntBoardState.get(server).done(),
                team.counter(CONTRACTS));
        if (delta > 0) team.add(CONTRACTS, delta);
    }

    static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(HuntBoard::seed);

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % TICKS == 0) tick(server);
        });

        ServerLivingEntityEvents.AFTER_DEATH.register(HuntBoard::died);
        Tricks.listen((player, mob, trick) -> credit(player, Contract.Type.CLEAN, Ranks.kind(mob), 1));
        Elites.listen(new Elites.Listener() {
            @Override public void slain(final Mob elite, final Elites.Elite data, final List<ServerPlayer> contributors) {
                HuntBoard.eliteSlain(elite, data, contributors);
            }
        });
        // The gift handout runs on the server thread, after the join handler returns.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> gifts(handler.player)));
        // AT is cleared on server stop so that board positions do not carry over into the next
        // world loaded in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> AT.clear());
        HuntShop.register();
    }

    /** The hunt runs only where skills are active. */
    private static boolean active(final MinecraftServer server) {
        return Skills.active(server);
    }

    /** The current day, from the overworld. */
    static long day(final MinecraftServer server) {
        return Elites.day(server.overworld());
    }

    /* ─── the board ─── */

    /**
     * A board was placed. The first one placed becomes the world's board and draws the
     * full set; later boards are only markers.
     */
    public static void placed(final ServerLevel level, final BlockPos pos, final @Nullable ServerPlayer by) {
        final MinecraftServer server = level.getServer();
        if (!active(server)) return;
        final HuntBoardState state = HuntBoardState.get(server);
        // Only the first placement sets the board position and draws contracts. Later boards
        // change neither.
        final boolean first = !state.opened();
        if (first) {
            state.setBoard(GlobalPos.of(level.dimension(), pos.immutable()));
            state.setRefillDay(day(server));
            fill(server, state);
            lantern(server, state);
        }
        if (by != null) {
            Overlay.send(by, Component.translatable(first
                            ? "message.ultimateskyblock.hunt_board_first" : "message.ultimateskyblock.hunt_board_view")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            Hints.deed(by, "hunt_board");
        }
        Notices.draw(server);
    }

    /** The daily refill: tops up empty or passed slots, pins sighted bosses and draws notices. */
    public static void refill(final MinecraftServer server) {
        final HuntBoardState state = HuntBoardState.get(server);
        if (!active(server) || !state.opened()) return;
        if (fill(server, state))
            tell(server, Component.translatable("message.ultimateskyblock.hunt_refilled")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        pinBosses(server, state);
        Notices.draw(server);
        state.setRefillDay(day(server));
    }

    /** Draws a new contract into every empty or passed slot; true if any slot changed. */
    private static boolean fill(final MinecraftServer server, final HuntBoardState state) {
        boolean changed = false;
        final int slots = SkyblockConfig.get().huntBoardSlots;
        for (int i = 0; i < slots; i++) {
            final Contract contract = state.slot(i);
            if (contract != null && !contract.passed()) continue;
            final Contract next = draw(server, state, i);
            if (next != null) {
                state.setSlot(i, next);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * One weighted contract drawn from the sighted, unblocked, non-legend kinds. Clean
     * and Elite offers need the crew's rank for the kind; Edge skips the kinds in NO_EDGE.
     */
    public static @Nullable Contract draw(final MinecraftServer server, final HuntBoardState state, final int slot) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        final Set<String> onBoard = new LinkedHashSet<>();
        for (int i = 0; i < cfg.huntBoardSlots; i++) {
            final Contract other = state.slot(i);
            // The slot being redrawn does not count, so a kind only in this slot can still be
            // offered to it as fresh. Passed contracts in other slots still hold their kind and
            // keep it out of the fresh list.
            if (i != slot && other != null) onBoard.add(other.kind());
        }
        // Offers for kinds no other slot carries win the roll; when every kind is
        // already on the board, any offer may be drawn.
        final List<Contract> fresh = new ArrayList<>(), any = new ArrayList<>();
        final List<Integer> freshW = new ArrayList<>(), anyW = new ArrayList<>();
        for (final String kind : Sightings.sighted(server)) {
            final BestiaryData.Entry entry = BestiaryData.entry(kind);
            if (entry == null || entry.bracket() == Bracket.LEGEND
                    || state.blocked().contains(kind)) continue;
            final int kills = size(entry.bracket());
            final int crewRank = Elites.crewRank(server, kind);
            final List<Contract> offers = new ArrayList<>();
            offers.add(Contract.of(Contract.Type.CULL, kind, kills, ""));
            if (!entry.trick().isEmpty() && !entry.trick().equals("gaze") && crewRank >= cfg.bestiaryTrickRank)
                offers.add(Contract.of(Contract.Type.CLEAN, kind, (kills + 2) / 3, entry.trick()));
            if (!NO_EDGE.contains(kind))
                offers.add(Contract.of(Contract.Type.EDGE, kind, (kills + 1) / 2, ""));
            if (cfg.elitesEnabled && crewRank >= cfg.eliteMinRank)
                offers.add(Contract.of(Contract.Type.ELITE, kind, 1, ""));
            for (final Contract offer : offers) {
                // WEIGHTS is indexed by the type's ordinal, so only the first four contract types
                // can be offered here. Any type past index 3, such as RED_MOON or AVENGE, would
                // throw if it were ever drawn.
                final int weight = WEIGHTS[offer.type().ordinal()];
                any.add(offer);
                anyW.add(weight);
                if (!onBoard.contains(kind)) {
                    fresh.add(offer);
                    freshW.add(weight);
                }
            }
        }
        final net.minecraft.util.RandomSource rng = server.overworld().getRandom();
        // Offers for kinds no other slot carries are drawn first; only when every offered kind
        // already sits on the board is the whole pool used. Both lists can be empty, for example
        // before anything is sighted, and pick then returns null so the slot is left as it was.
        return fresh.isEmpty() ? pick(any, anyW, rng) : pick(fresh, freshW, rng);
    }

    /** A weighted random pick; null when the weights sum to zero or less. */
    private static @Nullable Contract pick(final List<Contract> offers, final List<Integer> weights,
                                           final net.minecraft.util.RandomSource rng) {
        int total = 0;
        for (final int w : weights) total += w;
        if (total <= 0) return null;
        // The roll lands in [0, total), and each weight takes its share in order. With weights 4,
        // 3, 2, 2 the total is 11: rolls 0 to 3 give the first offer, 4 to 6 the second, 7 to 8
        // the third, and 9 to 10 the fourth.
        int roll = rng.nextInt(total);
        for (int i = 0; i < offers.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return offers.get(i);
        }
        // This is reached only if the weights list is longer than the offers list, or if some
        // negative weights kept the roll from ever dropping below zero.
        return offers.getLast();
    }

    /** The configured contract size for a bracket, brackets above Rare using Rare's; at least 1. */
    private static int size(final Bracket bracket) {
        final int[] sizes = SkyblockConfig.get().huntContractSize;
        // Every bracket ordinal above RARE reads RARE's entry. When the config array is too short
        // for the index, the size falls back to 1, and a configured zero or negative size is
        // raised to 1.
        final int idx = Math.min(bracket.ordinal(), Bracket.RARE.ordinal());
        return idx < sizes.length ? Math.max(1, sizes[idx]) : 1;
    }

    /**
     * Credits every open board contract of this type and kind; a completed one leaves its
     * slot and pays out. The Beastmonger is always credited; fake players credit nothing
     * on the board.
     */
    public static void credit(final ServerPlayer player, final Contract.Type type, final String kind, final int amount) {
        Beastmonger.credit(player, type, kind, amount);
        final MinecraftServer server = player.level().getServer();
        final HuntBoardState state = HuntBoardState.get(server);
        // The Beastmonger is credited before these checks, so it counts kills by fake players and
        // kills made while the hunt is off or the board is unplaced.
        if (player instanceof FakePlayer || !active(server) || !state.opened()) return;
        for (int i = 0; i < SkyblockConfig.get().huntBoardSlots; i++) {
            Contract contract = state.slot(i);
            // Every matching slot is credited, not only the first, so two open contracts of the
            // same type and kind both advance from one kill. Passed contracts are skipped
            // here.
            if (contract == null || contract.type() != type || !contract.kind().equals(kind) || contract.complete()
                    || contract.passed()) continue;
            contract = contract.add(player.getUUID(), amount);
            if (contract.complete()) {
                // The slot is cleared before finish runs, so the refresh and streak checks inside
                // finish already see the contract gone.
                state.setSlot(i, null);
                finish(server, contract.describe(), type.marks(), contractWhat(kind, type.name()), player);
            } else {
                state.setSlot(i, contract);
            }
        }
    }

    /** The telemetry tag of a contract: the kind's path, then the lower-cased type. */
    public static String contractWhat(final String kind, final String type) {
        // Everything up to and including the first ':' is dropped. "minecraft:zombie" with "CULL"
        // becomes "zombie:cull", and a kind with no ':' is kept whole because indexOf returns -1.
        return kind.substring(kind.indexOf(':') + 1) + ":" + type.toLowerCase(Locale.ROOT);
    }

    /** Pays a finished contract to the crew, counts it, announces it and checks the streak. */
    private static void finish(final MinecraftServer server, final Component what, final int marks,
                               final String telemetry, final @Nullable ServerPlayer who) {
        final HuntBoardState state = HuntBoardState.get(server);
        pay(server, marks);
        state.addDone();
        counted(server, who);
        Telemetry.note(server, "contract_done", telemetry, who);
        tell(server, Component.translatable("message.ultimateskyblock.hunt_done", what, marks)
                .withStyle(ChatFormatting.GOLD));
        for (final ServerPlayer player : server.getPlayerList().getPlayers())
            Tells.hear(player, SoundEvents.VILLAGER_WORK_CARTOGRAPHER, SoundSource.PLAYERS, 0.8F, 1.2F);
        streak(server);
        Bestiary.refresh(server);
    }

    /**
     * A counted death: settles a pinned boss row of its kind, credits Cull, and Edge when
     * the victim fell out of the world.
     */
    private static void died(final LivingEntity victim, final DamageSource source) {
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)
                || !BestiaryData.counts(victim) || !active(level.getServer())) return;
        ServerPlayer killer = KillCredit.killer(victim);
        // When KillCredit names nobody, the last player to hurt the victim gets the credit. A
        // death with neither is not counted at all.
        if (killer == null && victim.getLastHurtByPlayer() instanceof ServerPlayer player) killer = player;
        if (killer == null) return;
        final String kind = BestiaryData.kind(victim);
        final HuntBoardState board = HuntBoardState.get(level.getServer());
        // Fake players neither settle nor pay a boss row, but the Cull and Edge credit below still
        // goes through credit, which filters them itself.
        if (board.opened() && board.pinned().contains(bossKey(kind)) && !(killer instanceof FakePlayer)) {
            board.unpin(bossKey(kind));
            finish(level.getServer(), bossLine(kind), SkyblockConfig.get().huntBossMarks,
                    contractWhat(kind, "boss"), killer);
        }
        credit(killer, Contract.Type.CULL, kind, 1);
        // An Edge kill is also a Cull kill, so one void death credits both.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) credit(killer, Contract.Type.EDGE, kind, 1);
    }

    /** A kill by a living crew player advances the early-refill count and refills when due. */
    public static void killed(final MinecraftServer server, final ServerPlayer player) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        final HuntBoardState state = HuntBoardState.get(server);
        if (!cfg.contractsEnabled || !active(server) || !state.opened() || player instanceof FakePlayer
                || !player.isAlive() || player.isSpectator() || TeamState.get(server).isGhost(player.getUUID())) return;
        boolean slotEmpty = false;
        for (int i = 0; i < cfg.huntBoardSlots; i++) {
            final Contract contract = state.slot(i);
            // Passed slots count as empty here, in the same way that fill treats them as drawable.
            slotEmpty |= contract == null || contract.passed();
        }
        final NoticeState notices = NoticeState.peek(server);
        final HuntRefillRules.Step step = HuntRefillRules.next(notices.data().refillKills(), slotEmpty,
                cfg.huntRefillKills);
        // NoticeState is read through peek and written through get only when the count moved,
        // which keeps an unchanged kill count from going through update.
        if (step.count() != notices.data().refillKills())
            NoticeState.get(server).update(b -> b.refillKills(step.count()));
        if (step.refill() && fill(server, state)) {
            tell(server, Component.translatable("message.ultimateskyblock.hunt_refilled")
                    .withStyle(ChatFormatting.GOLD));
            Telemetry.count(server, player, "hunt.refill_early", 1L);
        }
    }

    /** Credits an elite kill; a herald elite also settles the red moon bonus. */
    private static void eliteSlain(final Mob elite, final Elites.Elite data, final List<ServerPlayer> contributors) {
        ServerPlayer by = KillCredit.killer(elite);
        // When nobody got the killing blow, the last listed contributor takes the credit.
        if (by == null && !contributors.isEmpty()) by = contributors.getLast();
        if (by == null) return;
        credit(by, Contract.Type.ELITE, BestiaryData.kind(elite), 1);
        final HuntBoardState state = HuntBoardState.get(by.level().getServer());
        final Contract bonus = state.bonus();
        // The bonus is cleared before finish, so a second herald kill cannot pay it twice.
        if (data.herald() && bonus != null) {
            state.clearBonus();
            finish(by.level().getServer(), bonus.describe(), Contract.Type.RED_MOON.marks(),
                    contractWhat(bonus.kind(), "red_moon"), by);
        }
    }

    /** Once a second: the daily refill, grudges, the lantern and the red moon bonus. */
    private static void tick(final MinecraftServer server) {
        final HuntBoardState state = HuntBoardState.get(server);
        if (!active(server) || !state.opened()) return;
        // Comparing with > rather than != means a day counter that runs backward never triggers a
        // refill. refill stores the new day, so this fires once per day.
        if (day(server) > state.refillDay()) refill(server);
        avenge(server, state);
        lantern(server, state);
        if (RedMoon.active(server)) {
            final long night = RedMoon.night(server.overworld());
            // bonusNight records the night a bonus was posted. Once that bonus is paid and
            // cleared, the same red moon night does not post another.
            if (state.bonus() == null && state.bonusNight() != night) {
                state.setBonus(Contract.of(Contract.Type.RED_MOON, "", 1, ""), night);
                tell(server, Component.translatable("message.ultimateskyblock.hunt_bonus")
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /** Matches the board block's lantern to the board's waiting state; true when the block changed. */
    public static boolean lantern(final MinecraftServer server, final HuntBoardState state) {
        try (Perf.Timer timer = Perf.time(LANTERN_LABEL)) {
            final GlobalPos board = state.board();
            final ServerLevel level = board == null ? null : server.getLevel(board.dimension());
            // A board in an unloaded chunk is left alone so that the tick never loads it; the
            // lantern catches up on a later tick once the chunk is loaded.
            if (level == null || !level.isLoaded(board.pos())) return false;
            final BlockState at = level.getBlockState(board.pos());
            final boolean lit = state.waiting();
            // Writing only on a change keeps the once-a-second tick from setting the block again.
            // When some other block now stands there, nothing is written.
            if (!(at.getBlock() instanceof HuntBoardBlock) || at.getValue(HuntBoardBlock.LIT) == lit) return false;
            // Flag 3 is the standard mix of a neighbour update and a client sync.
            level.setBlock(board.pos(), at.setValue(HuntBoardBlock.LIT, lit), Block.UPDATE_ALL);
            return true;
        }
    }

    /** Bosses that get pinned once their kind has been sighted. */
    private static final List<EntityType<?>> BOSS_KINDS = List.of(
            EntityTypes.ENDER_DRAGON, EntityTypes.WITHER, EntityTypes.ELDER_GUARDIAN, EntityTypes.WARDEN);

    /** Prefix marking boss keys in the pinned list. */
    private static final String BOSS = "boss:";

    /** The pinned-list key for a boss kind. */
    public static String bossKey(final String kind) {
        return BOSS + kind;
    }

    /** Pins every sighted boss kind not pinned yet; a kill of that kind settles the row. */
    static void pinBosses(final MinecraftServer server, final HuntBoardState state) {
        // Boss kinds are pinned only here, during the daily refill, so a boss sighted in the
        // middle of the day shows up on the next refill.
        final Set<String> sighted = Sightings.sighted(server);
        for (final EntityType<?> type : BOSS_KINDS) {
            final String kind = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            if (sighted.contains(kind) && !state.pinned().contains(bossKey(kind))) state.pin(bossKey(kind));
        }
    }

    private static Component bossLine(final String kind) {
        return Component.translatable("hunt.ultimateskyblock.contract.boss", BestiaryData.name(kind));
    }

    /** The pinned-list key for a grudge: `<ghost>@<day>@<kind>`. */
    public static String grudgeKey(final HuntState.Grudge grudge) {
        return grudge.ghost() + "@" + grudge.day() + "@" + grudge.kind();
    }

    /**
     * Pins each open grudge once. A pinned grudge that no longer exists is unpinned without
     * pay; one that has closed is unpinned and pays the avenge marks. Boss rows are left alone.
     */
    private static void avenge(final MinecraftServer server, final HuntBoardState state) {
        final List<HuntState.Grudge> grudges = HuntState.get(server).grudges();
        final List<String> pinned = state.pinned();
        for (final HuntState.Grudge grudge : grudges) {
            if (grudge.open() && !pinned.contains(grudgeKey(grudge))) state.pin(grudgeKey(grudge));
        }
        // This loops over the list read before the pins above, so a grudge just pinned is only
        // checked on the next tick. It assumes pinned() hands back a list that state.pin and
        // state.unpin do not change while this loop runs.
        for (final String key : pinned) {
            if (key.startsWith(BOSS)) continue; // boss rows settle when the boss dies
            HuntState.Grudge grudge = null;
            // When several grudges share a key, the last one wins.
            for (final HuntState.Grudge g : grudges) if (grudgeKey(g).equals(key)) grudge = g;
            if (grudge == null) {
                // No matching grudge left: unpin without paying.
                state.unpin(key);
            } else if (!grudge.open()) {
                state.unpin(key);
                // No player is passed in, so counted credits the first real player online. When
                // nobody is online, the contract counter is not raised.
                finish(server, avengeLine(grudge), Contract.Type.AVENGE.marks(), contractWhat(grudge.kind(), "avenge"), null);
            }
        }
    }

    private static Component avengeLine(final HuntState.Grudge grudge) {
        return Component.translatable("hunt.ultimateskyblock.contract.avenge",
                grudge.name(), BestiaryData.name(grudge.kind()));
    }

    /* ─── the ledger side ─── */

    /** Team members plus every real player online. */
    public static Set<UUID> crew(final MinecraftServer server) {
        final Set<UUID> crew = new LinkedHashSet<>();
        // Members are stored as UUID strings, and a malformed string throws here. The
        // LinkedHashSet keeps a member who is also online from being counted twice.
        for (final String member : TeamState.get(server).members()) crew.add(UUID.fromString(member));
        for (final ServerPlayer player : server.getPlayerList().getPlayers())
            if (!(player instanceof FakePlayer)) crew.add(player.getUUID());
        return crew;
    }

    /** Pays the marks to every crew member. */
    private static void pay(final MinecraftServer server, final int marks) {
        final HuntState hunt = HuntState.get(server);
        // Every crew member gets the full marks, not a share.
        for (final UUID id : crew(server)) hunt.addMarks(id, marks);
    }

    /** Pays each reached streak step once; the pattern step also gifts the tally banner pattern. */
    private static void streak(final MinecraftServer server) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        final HuntBoardState state = HuntBoardState.get(server);
        for (int step = 0; step < cfg.huntStreakAt.length; step++) {
            // A step is skipped once it is paid, or while the done count is below its threshold.
            // Several steps can pay in one call when done passes more than one of them.
            if (state.streakPaid(step) || state.done() < cfg.huntStreakAt[step]) continue;
            state.payStreak(step);
            // When huntStreakMarks is shorter than huntStreakAt, the extra steps pay zero marks
            // but are still announced.
            final int marks = step < cfg.huntStreakMarks.length ? cfg.huntStreakMarks[step] : 0;
            pay(server, marks);
            // The pattern is gifted at whichever step's threshold equals huntStreakPatternAt. It
            // is given once per crew member because the step is marked paid first.
            final boolean pattern = cfg.huntStreakAt[step] == cfg.huntStreakPatternAt;
            if (pattern)
                for (final UUID id : crew(server)) gift(server, id, new ItemStack(ModItems.HUNT_TALLY_BANNER_PATTERN));
            MomentPayload.broadcast(server, MomentPayload.Rarity.RARE, Component.translatable(pattern
                            ? "message.ultimateskyblock.hunt_streak_pattern" : "message.ultimateskyblock.hunt_streak",
                    cfg.huntStreakAt[step], marks).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Gifts the red moon banner pattern to the whole crew. */
    public static void firstRedMoon(final MinecraftServer server) {
        for (final UUID id : crew(server)) gift(server, id, new ItemStack(no.garnera.ultimateskyblock.content.ModItems.RED_MOON_BANNER_PATTERN));
        tell(server, Component.translatable("message.ultimateskyblock.hunt_red_moon_pattern").withStyle(net.minecraft.ChatFormatting.RED));
    }

    /** Gives the item now to an online player, or keeps it pending until they next join. */
    public static void gift(final MinecraftServer server, final UUID id, final ItemStack stack) {
        final ServerPlayer player = server.getPlayerList().getPlayer(id);
        // A fake player found by the UUID is treated as offline, and the item is stored as
        // pending.
        if (player != null && !(player instanceof FakePlayer)) Trophies.give(player, stack);
        else HuntBoardState.get(server).addPending(id, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /** Hands out the player's pending gifts when they join. */
    private static void gifts(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        if (!active(server)) return;
        // Pending gifts are taken out even when their id no longer parses or names no item, and
        // those gifts are dropped.
        for (final String id : HuntBoardState.get(server).takePending(player.getUUID())) {
            final Identifier item = Identifier.tryParse(id);
            final Optional<Holder.Reference<Item>> holder = item == null ? Optional.empty()
                    : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(item);
            holder.ifPresent(h -> Trophies.give(player, new ItemStack(h)));
        }
    }

    private static void tell(final MinecraftServer server, final Component line) {
        for (final ServerPlayer player : server.getPlayerList().getPlayers())
            Overlay.send(player, line);
    }

    /* ─── the page ─── */

    /** The board each player last opened. */
    private static final Map<UUID, GlobalPos> AT = new HashMap<>();

    /** Page width for the board's text and buttons. */
    private static final int WIDE = 300;

    /** How far from the board's centre a player may stand to use it. */
    private static final double STAND = 8.0;

    /** Remembers which board the player opened and shows the page. */
    public static void open(final ServerPlayer player, final BlockPos pos) {
        AT.put(player.getUUID(), GlobalPos.of(player.level().dimension(), pos.immutable()));
        show(player);
    }

    /** True while the opened board is still a board in the player's dimension and within reach. */
    public static boolean atBoard(final ServerPlayer player) {
        final GlobalPos at = AT.get(player.getUUID());
        // Dimensions are compared by reference, which relies on level keys being interned.
        return at != null && at.dimension() == player.level().dimension()
                && player.level().getBlockState(at.pos()).is(no.garnera.ultimateskyblock.content.ModBlocks.HUNT_BOARD)
                && player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(at.pos())) <= STAND * STAND;
    }

    /** Shows the page again if the player still stands at the board. */
    public static int reopen(final ServerPlayer player) {
        // Returns 1 when the page was shown and 0 otherwise, in the manner of a command result.
        if (!stands(player)) return 0;
        show(player);
        return 1;
    }

    /** Checks the player is at the board, telling them otherwise. */
    private static boolean stands(final ServerPlayer player) {
        if (atBoard(player)) return true;
        Overlay.send(player, Component.translatable("message.ultimateskyblock.hunt_stand")
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        return false;
    }

    /** The board page: contract slots, pinned rows, shop and unblock buttons, and the streak line. */
    private static void show(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        final SkyblockConfig cfg = SkyblockConfig.get();
        final HuntBoardState state = HuntBoardState.get(server);
        final List<PageButton> actions = new ArrayList<>();
        int empty = 0;
        for (int i = 0; i < cfg.huntBoardSlots; i++) {
            final Contract contract = state.slot(i);
            if (contract == null) empty++;
            else actions.add(button(row(contract), shares(server, contract), "skyblock hunt contract " + i));
        }
        // Pinned rows: the red moon bonus, open grudges, bosses, Beastmonger orders and the notice.
        MutableComponent pinned = Component.empty();
        final Contract bonus = state.bonus();
        if (bonus != null)
            pinned.append(Component.translatable("hunt.ultimateskyblock.bonus_row",
                    bonus.describe(), Contract.Type.RED_MOON.marks()).withStyle(net.minecraft.ChatFormatting.RED));
        for (final HuntState.Grudge grudge : HuntState.get(server).grudges()) {
            if (!grudge.open()) continue;
            // A newline goes in only after the first row, so the block does not start with a blank
            // line.
            pinned.append(pinned.getSiblings().isEmpty() ? "" : "\n")
                    .append(Component.translatable("hunt.ultimateskyblock.pinned_row",
                            avengeLine(grudge), Contract.Type.AVENGE.marks()).withStyle(net.minecraft.ChatFormatting.RED));
        }
        // Grudges are listed from HuntState above, so only boss keys are read from the pinned
        // list.
        for (final String key : state.pinned()) {
            if (!key.startsWith(BOSS)) continue; // grudges were listed above
            pinned.append(pinned.getSiblings().isEmpty() ? "" : "\n")
                    .append(Component.translatable("hunt.ultimateskyblock.pinned_row",
                            bossLine(key.substring(BOSS.length())), cfg.huntBossMarks)
                            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        for (final Component order : Beastmonger.lines(server))
            pinned.append(pinned.getSiblings().isEmpty() ? "" : "\n").append(order);
        actions.addAll(Notices.buttons(server));
        actions.add(button(Component.translatable("hunt.ultimateskyblock.shop_button").withStyle(net.minecraft.ChatFormatting.GOLD),
                Component.translatable("hunt.ultimateskyblock.shop_tip"), "skyblock hunt shop"));
        for (final String kind : state.blocked())
            actions.add(button(Component.translatable("hunt.ultimateskyblock.unblock", BestiaryData.name(kind)),
                    null, "skyblock hunt unblock " + kind));

        final List<PageBlock> blocks = new ArrayList<>();
        final Component solicitation = Notices.pinned(server);
        if (solicitation != null)
            pinned.append(pinned.getSiblings().isEmpty() ? "" : "\n").append(solicitation);
        blocks.add(new PageBlock.Text(Component.translatable("hunt.ultimateskyblock.body"), WIDE));
        // Streak progress, plus a note on empty slots.
        MutableComponent standing = Component.empty().append(streakLine(state));
        if (empty > 0) {
            // Before any sighting, empty slots get their own hint.
            final boolean unmet = Sightings.sighted(server).isEmpty();
            standing.append("\n").append(Component.translatable(
                    unmet ? "hunt.ultimateskyblock.empty_unmet" : "hunt.ultimateskyblock.empty", empty)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        blocks.add(new PageBlock.Text(standing, WIDE));
        if (!pinned.getSiblings().isEmpty())
            blocks.add(new PageBlock.Text(pinned, WIDE));
        // This branch is reached only when the page is opened before any board has been placed.
        if (!state.opened())
            blocks.add(new PageBlock.Text(Component.translatable("hunt.ultimateskyblock.unplaced"), WIDE));

        Pages.open(player, "hunt_board", Component.translatable("hunt.ultimateskyblock.title",
                HuntState.get(server).marks(player.getUUID())), blocks, actions, 1, null);
    }

    private static Component row(final Contract contract) {
        final Component line = Component.translatable("hunt.ultimateskyblock.row",
                contract.describe(), contract.done(), contract.need(), contract.type().marks());
        // A passed slot is wrapped in its own row text and greyed out.
        return contract.passed() ? Component.translatable("hunt.ultimateskyblock.row_passed", line)
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY) : line;
    }

    /** Hover text: each crew member's share of this contract. */
    static Component shares(final MinecraftServer server, final Contract contract) {
        final List<Component> lines = new ArrayList<>();
        for (final UUID id : crew(server))
            lines.add(Component.translatable("hunt.ultimateskyblock.share", name(server, id),
                    contract.shares().getOrDefault(id.toString(), 0)));
        // An empty crew means no team members and nobody online.
        return lines.isEmpty() ? Component.translatable("hunt.ultimateskyblock.no_share")
                : ComponentUtils.formatList(lines, Component.literal("\n"));
    }

    private static Component streakLine(final HuntBoardState state) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        for (int i = 0; i < cfg.huntStreakAt.length; i++) {
            // This shows the first threshold not yet reached. Thresholds are assumed to be in
            // ascending order, otherwise a higher one could be shown early.
            if (state.done() < cfg.huntStreakAt[i])
                return Component.translatable("hunt.ultimateskyblock.streak", state.done(), cfg.huntStreakAt[i]);
        }
        return Component.translatable("hunt.ultimateskyblock.streak_all", state.done());
    }

    private static String name(final MinecraftServer server, final UUID id) {
        final ServerPlayer online = server.getPlayerList().getPlayer(id);
        return online != null ? online.getName().getString()
                : server.services().nameToIdCache().get(id).map(p -> p.name()).orElse("?");
    }

    /** A button at board width. */
    public static PageButton button(final Component label, final @Nullable Component tooltip,
                                    final @Nullable String command) {
        return Pages.button(label, tooltip, WIDE, command);
    }

    /* ─── actions ─── */

    /** One contract's detail page: what it asks and who holds shares in it. */
    public static int contract(final ServerPlayer player, final int slot) {
        if (!stands(player)) return 0;
        final MinecraftServer server = player.level().getServer();
        final HuntBoardState state = HuntBoardState.get(server);
        final Contract contract = state.slot(slot);
        // A slot emptied since the page was drawn sends the player back to the board.
        if (contract == null) { show(player); return 0; }
        Hints.deed(player, "contract_taken");
        final SkyblockConfig cfg = SkyblockConfig.get();
        final List<PageButton> actions = new ArrayList<>();
        if (!contract.passed())
            actions.add(button(Component.translatable("hunt.ultimateskyblock.pass"),
                    Component.translatable("hunt.ultimateskyblock.pass_tip"), "skyblock hunt pass " + slot));
        // The block button is hidden once the block limit is reached. block checks the limit
        // again, because the command can be run directly.
        if (state.blocked().size() < cfg.huntBoardBlocks)
            actions.add(button(Component.translatable("hunt.ultimateskyblock.block",
                            BestiaryData.name(contract.kind()), state.blocked().size(), cfg.huntBoardBlocks),
                    Component.translatable("hunt.ultimateskyblock.block_tip"), "skyblock hunt block " + slot));
        actions.add(button(Component.translatable("hunt.ultimateskyblock.back"), null, "skyblock hunt"));
        final List<PageBlock> blocks = List.of(
                new PageBlock.Text(Component.translatable("hunt.ultimateskyblock.type." + contract.type().id()), WIDE),
                new PageBlock.Text(Component.translatable("hunt.ultimateskyblock.progress",
                        contract.done(), contract.need(), contract.type().marks()), WIDE),
                new PageBlock.Text(shares(server, contract), WIDE));
        Pages.choose(player, "hunt_board", contract.describe(), blocks, actions, 1, null);
        return 1;
    }

    /** Marks a slot passed; it is drawn anew at the next fill. */
    public static int pass(final ServerPlayer player, final int slot) {
        if (!stands(player)) return 0;
        final HuntBoardState state = HuntBoardState.get(player.level().getServer());
        final Contract contract = state.slot(slot);
        if (contract != null && !contract.passed()) {
            state.setSlot(slot, contract.pass());
            Overlay.send(player, Component.translatable("message.ultimateskyblock.hunt_passed", contract.describe())
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        show(player);
        return 1;
    }

    /** Blocks a slot's kind out of the draw pool, up to the configured number of blocks. */
    public static int block(final ServerPlayer player, final int slot) {
        if (!stands(player)) return 0;
        final HuntBoardState state = HuntBoardState.get(player.level().getServer());
        final Contract contract = state.slot(slot);
        // An index past the slot count depends on what state.slot returns there. An empty slot
        // blocks nothing.
        if (contract == null) return 0;
        if (state.blocked().size() >= SkyblockConfig.get().huntBoardBlocks) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.hunt_blocks_full",
                    SkyblockConfig.get().huntBoardBlocks).withStyle(net.minecraft.ChatFormatting.GRAY));
            return 0;
        }
        state.setBlocked(contract.kind(), true);
        // Every open slot of the blocked kind is passed too, so it gets drawn anew.
        for (int i = 0; i < SkyblockConfig.get().huntBoardSlots; i++) {
            final Contract other = state.slot(i);
            // Passed slots are only redrawn at the next fill, and draw already skips the blocked
            // kind.
            if (other != null && other.kind().equals(contract.kind()) && !other.passed()) state.setSlot(i, other.pass());
        }
        Overlay.send(player, Component.translatable("message.ultimateskyblock.hunt_blocked",
                        BestiaryData.name(contract.kind()))
                .withStyle(net.minecraft.ChatFormatting.GRAY));
        show(player);
        return 1;
    }

    /** Lifts a kind's block; unblocking costs nothing. */
    public static int unblock(final ServerPlayer player, final String kind) {
        if (!stands(player)) return 0;
        // Unblocking a kind that is not blocked changes nothing, and the page is shown again.
        HuntBoardState.get(player.level().getServer()).setBlocked(kind, false);
        show(player);
        return 1;
    }

}
