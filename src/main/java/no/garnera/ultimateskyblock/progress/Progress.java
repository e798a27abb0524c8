/*
 * Turns server events, vanilla statistics and advancement grants into team-wide progress for the
 * skyblock challenge book, and does nothing unless the server is in skyblock. Mod events and
 * statistics feed team counters and distinct sets through addCounter and distinct, which also
 * credit the acting player and fire the matching triggers. Every new criterion a player earns is
 * copied to all other online players, guarded by the MIRRORING flag so the copies do not repeat
 * the payoffs. First completions drive codex seals, tier opening and tier finishing. scan, run at
 * server start and after each data-pack reload, rebuilds the stat index and the fallback tier
 * sizes that onStat and tierSize read.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.villager.Villager;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.hall.CodexWall;
import no.garnera.ultimateskyblock.lore.LinkRules;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.mechanic.VoidAlchemy;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Trader;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.ui.CodexSync;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.Crushing;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The bridge between game events and the challenge book: team counters and distinct sets fed from
 * statistics and mod events, tier opening and finishing, and mirroring of advancement awards across
 * teammates so every character keeps their own challenge book. Everything here only runs in skyblock.
 */
public final class Progress {
    /**
     * Only advancements in this namespace are examined by scan.
     */
    private static final String NS = "ultimateskyblock";

    /**
     * One book criterion that watches a statistic. name is the criterion's count name and doubles
     * as the team counter or set key. distinct chooses set versus counter. Exactly one of value
     * and tag is set: a counter names either a single registry value or a tag, and a set always
     * names a tag. Record equality is what lets scan drop duplicates.
     */
    private record Tracked(String name, boolean distinct, @Nullable Object value, @Nullable TagKey<?> tag) {
    }

    /** Stat types the book watches, rebuilt whenever advancements are scanned. */
    private static volatile Map<StatType<?>, List<Tracked>> tracked = Map.of();
    /** Challenge-book size per tier 1-6, rebuilt on each scan. */
    private static volatile int[] tierSizes = new int[7];
    /**
     * Starts at -1, so the first tick that checks reputation fires the trigger for the current
     * tier unless that tier is itself -1. It is static and not persisted, so it carries over
     * between servers started in the same process.
     */
    private static int lastReputationTier = -1;

    /** Listeners told when a book tier finishes, in addition to the built-in announcement. */
    private static final List<Consumer<MinecraftServer>> TIER_FINISHED = new ArrayList<>();

    private Progress() {
    }

    /**
     * Must be called once during mod setup, before any server starts, because every hook here is
     * registered only once.
     */
    public static void register() {
        // Both server start and every data-pack reload rescan, since advancements and their
        // criteria can change on reload.
        ServerLifecycleEvents.SERVER_STARTED.register(Progress::scan);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> scan(server));
        // Joining players get everything the team has already earned replayed to them.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> replayTo(handler.player)));
        // A second join hook, queued onto the server thread after the replay task registered just
        // above.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> Chronicle.settle(server)));
        // Runs on every server tick, but tick itself does real work only once every 20 ticks.
        ServerTickEvents.END_SERVER_TICK.register(Progress::tick);

        // A null catalyst means the ore formed without one, and then nothing is counted or
        // triggered.
        Catalyst.listen((level, pos, ore, catalyst) -> {
            if (catalyst != null) {
                // First discovery of each catalyst by the team gets a notable signal.
                if (TeamState.get(level.getServer()).addDistinct("catalysts_seen", catalyst)) {
                    Signals.emit(level, pos, Signals.Tier.NOTABLE, Signals.cue("catalyst.first"));
                }
                // The counter is credited to the player nearest the ore, not only to those within
                // range.
                counter(level, pos, "ultimateskyblock:catalyst_ores");
                // Uses the default radius of 32 blocks, while the hint below uses the configured
                // catalyst radius.
                near(level, pos, p -> {
                    SkyTriggers.CATALYST_ORE.trigger(p, catalyst);
                    Hints.deed(p, "catalyst_seen");
                });
                near(level, pos, SkyblockConfig.get().catalystSeenRadius,
                        p -> Hints.deed(p, "catalyst_tried"));
            }
        });

        Crushing.listen((level, pos, from, to) -> {
            counter(level, pos, "ultimateskyblock:crushed");
            near(level, pos, p -> SkyTriggers.ANVIL_CRUSHED.trigger(p, from, to));
        });

        VoidFishing.listen((player, outcome, grade, clean, items) -> {
            if (outcome.species() != null) {
                // Records the caught species' habitat for island projects.
                IslandProjects.habitat(player, outcome.species().id());
            }
            // The enum name, lowercased, names the per-category counter; a category named SHELL
            // would feed "ultimateskyblock:void_shell". Each catch adds one to the overall counter
            // and one to its category counter.
            String category = outcome.category().name().toLowerCase(Locale.ROOT);
            addCounter(player, "ultimateskyblock:void_catches", 1);
            addCounter(player, "ultimateskyblock:void_" + category, 1);
            // The species id is passed as null when the catch has no species.
            SkyTriggers.VOID_CATCH.trigger(player, category, items,
                    outcome.species() == null ? null : outcome.species().id(),
                    grade.name().toLowerCase(Locale.ROOT), outcome.tug().id(), clean);
        });

        Standing.register();
        // Bounties have no position, so counter falls back to the first online player, or to the
        // bare team total when nobody is online.
        Trader.onBounty(level -> counter(level, null, "ultimateskyblock:bounties"));
        VoidAlchemy.listen((level, pos, what) -> near(level, pos, p -> SkyTriggers.ALCHEMY.trigger(p, what)));
        // Trader books are capped one tier below the team's open tier.
        Trader.setBookTierCap(server -> TeamState.get(server).openTier() - 1);
    }

    /** Registers a listener run whenever a book tier is finished. */
    public static void onTierFinished(Consumer<MinecraftServer> listener) {
        // Listeners are kept in registration order and are run in that order by finishTiers, after
        // the built-in broadcast.
        TIER_FINISHED.add(listener);
    }

    /**
     * The gate every entry point checks, directly or through a helper, before touching team state.
     */
    private static boolean active(MinecraftServer server) {
        return SkyblockState.isSkyblock(server);
    }

    // -----------------------------------------------------------------------------------------
    // Advancement awarded: bookkeeping plus the whole-team payoffs
    // -----------------------------------------------------------------------------------------

    public static void onAwarded(ServerPlayer player, AdvancementHolder advancement, String criterionName,
                                 boolean madeProgress) {
        // Takes the player's server, records the criterion team-wide, copies it to teammates, then
        // handles the codex and challenge payoffs for first-time events only.
        MinecraftServer server = player.level().getServer();
        if (!active(server)) {
            return;
        }
        TeamState team = TeamState.get(server);
        // True only the first time the team earns this criterion.
        boolean sealed = team.addCriterion(advancement.id() + "#" + criterionName);
        // Anything below this point would run once per teammate if the mirrored grants were not
        // stopped here.
        if (MIRRORING.get()) {
            return; // our own mirror echoing back; the original grant already did the work
        }
        // Every teammate earns the criterion in their own book.
        copyToTeammates(server, player, advancement, criterionName);

        String path = advancement.id().getPath();
        String codexCategory = codexCategory(path);
        if (codexCategory != null && sealed) {
            // Measured before the two distinct calls below so the milestone check receives the
            // count both before and after this criterion. For example, 4 before and 5 after, out
            // of a category with 10 criteria.
            int sealedBefore = team.distinct("codex/" + codexCategory).size();
            Progress.distinct(player, "codex", criterionName);
            Progress.distinct(player, "codex/" + codexCategory, criterionName);
            CodexSync.milestone(server, sealedBefore,
                    team.distinct("codex/" + codexCategory).size(), advancement.value().criteria().size());
            // Plain namespaced ids (no path, no tag) feed the lore links.
            if (criterionName.indexOf(':') > 0 && criterionName.indexOf('/') < 0
                    && criterionName.indexOf('#') < 0) {
                Links.atom(server, LinkRules.held(criterionName));
            }
            Timeline.codex(server, criterionName, player);
            Feats.onCodex(server, criterionName);
            Omens.onCodex(server, criterionName);
        }
        // Continues only when the grant made progress and this is the first time the team records
        // the advancement, so the rewards below pay out once per team rather than once per player.
        if (!madeProgress || !team.addDistinct("advancements", advancement.id().toString())) {
            return;
        }
        // A completed advancement pays out once per team.
        RewardService.onCompleted(server, advancement, player);
        Pacts.onCompleted(server, advancement.id());
        Feats.onCompleted(server, advancement.id());
        Runs.onCompleted(server, advancement.id());
        Timeline.note(server, "challenge", advancement.id().getPath(), player);
        // Only a top-level codex category can be sealed this way, because codexCategory returns
        // null for nested and root paths.
        if (codexCategory != null) {
            sealed(server, advancement, codexCategory);
        }
        if (path.startsWith("challenges/t")) {
            // Tiers are opened before finished ones are checked, so a completion that does both is
            // handled in one grant.
            updateTiers(server, player);
            finishTiers(server, team);
        }
    }

    /** Pays the stamps for a completed codex category and announces it. */
    private static void sealed(MinecraftServer server, AdvancementHolder advancement, String category) {
        // Stamps come from the config each time, so a config change takes effect at the next seal.
        int stamps = SkyblockConfig.get().codexSealStamps;
        Visitors.addStamps(server, stamps);
        // Falls back to the raw category name when the advancement has no display info.
        Component title = advancement.value().display()
                .map(DisplayInfo::title)
                .orElse(Component.literal(category));
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.ultimateskyblock.codex_seal", title, stamps)
                        .withStyle(ChatFormatting.GOLD), false);
        CodexWall.sealed(server, category);
    }

    /**
     * Set while this class itself awards criteria, so onAwarded can tell its own grants apart from
     * real ones. It is per thread, so only grants made on the awarding thread are affected.
     */
    private static final ThreadLocal<Boolean> MIRRORING = ThreadLocal.withInitial(() -> false);

    /**
     * Exposes the flag so other hooks can skip work for mirrored grants.
     */
    public static boolean mirroring() {
        return MIRRORING.get();
    }

    private static void copyToTeammates(MinecraftServer server, ServerPlayer source,
                                        AdvancementHolder advancement, String criterionName) {
        // The finally block clears the flag even if a grant throws; a flag left set would silently
        // stop all later grants on this thread from being mirrored or paid out.
        MIRRORING.set(true);
        try {
            // Every online player except the source counts as a teammate, since the whole player
            // list is treated as the team.
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != source) {
                    other.getAdvancements().award(advancement, criterionName);
                }
            }
        } finally {
            MIRRORING.set(false);
        }
    }

    /** The top-level category of a codex advancement path, or null outside the codex tree. */
    static @Nullable String codexCategory(String path) {
        // Examples: "codex/fish" gives "fish", while "codex/fish/cod", "codex/root" and
        // "challenges/t1/x" all give null.
        if (!path.startsWith("codex/")) {
            return null;
        }
        String rest = path.substring("codex/".length());
        return rest.contains("/") || rest.equals("root") ? null : rest;
    }

    /** Re-applies everything the team has earned to one player. */
    public static void replayTo(ServerPlayer player) {
        // Used on join so that players who were offline, or are new, catch up with the team's
        // book.
        MinecraftServer server = player.level().getServer();
        if (!active(server)) {
            return;
        }
        TeamState team = TeamState.get(server);
        // The open tier is sent before the criteria so that tier-locked criteria can accept the
        // awards that follow.
        SkyTriggers.TIER_UNLOCKED.trigger(player, team.openTier());
        // Award the team's criteria without running the payoffs again.
        MIRRORING.set(true);
        try {
            // Iterates over a snapshot, so the loop is unaffected if the grants it triggers add to
            // the team's criteria.
            for (String sealed : List.copyOf(team.criteria())) {
                // Keys are stored as "advancement-id#criterion"; indexOf splits at the first
                // '#', which ids cannot contain, so a '#' inside the criterion still parses, e.g.
                // "ultimateskyblock:codex/fish#a:#b" gives id "ultimateskyblock:codex/fish" and
                // criterion "a:#b".
                int hash = sealed.indexOf('#');
                AdvancementHolder holder = server.getAdvancements()
                        .get(Identifier.parse(sealed.substring(0, hash)));
                // Keys whose advancement no longer exists, for example after a data-pack change,
                // are skipped.
                if (holder != null) {
                    player.getAdvancements().award(holder, sealed.substring(hash + 1));
                }
            }
        } finally {
            MIRRORING.set(false);
        }
        // Bring the dawn and reputation triggers up to the team's current state.
        SkyTriggers.DAWN.trigger(player, (int) team.lastDawn());
        SkyTriggers.TRADER_REPUTATION.trigger(player, TraderState.get(server).reputationTier(server));
    }

    // -----------------------------------------------------------------------------------------
    // Books
    // -----------------------------------------------------------------------------------------

    /**
     * Re-tallies where the team stands and opens as many tiers as the tier rule allows, announcing
     * the new tier and running each newly opened tier's openings in order.
     */
    static void updateTiers(MinecraftServer server, ServerPlayer opener) {
        // Tiers open only here; openTier is then persisted on the team, so reopening never
        // repeats.
        TeamState team = TeamState.get(server);
        int open = team.openTier();
        // TierRule.reach receives the current open tier, the tier count and a per-tier test built
        // from completed challenges, tier size, gates done and gate count.
        int tier = TierRule.reach(open, TIERS,
                t -> TierRule.opens(completedIn(team, t), tierSize(t), gatesDone(team, t), gateCount(t)));
        // Nothing is announced or triggered when the rule leaves the open tier where it is.
        if (tier == open) {
            return;
        }
        team.setOpenTier(tier);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SkyTriggers.TIER_UNLOCKED.trigger(player, tier);
        }
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.ultimateskyblock.tier_open",
                        Component.translatable("tier.ultimateskyblock." + tier)), false);
        // Unsealing is done once, for the final tier reached. The loop below instead runs for each
        // tier passed; going from tier 2 to tier 4 runs it for tiers 3 and 4.
        RewardService.unseal(server, tier);
        // Every tier passed on the way gets its openings, in order.
        for (int opened = open + 1; opened <= tier; opened++) {
            Keystones.opened(server, opened, opener);
            Timeline.note(server, "tier", String.valueOf(opened), opener);
            Gates.announce(server, opened);
        }
    }

    /** Fires the once-per-team finish for every tier whose challenges are all done. */
    private static void finishTiers(MinecraftServer server, TeamState team) {
        // Checks every tier each time, so a tier whose last challenge was finished earlier, for
        // example before a tier-size change, is still caught.
        for (int tier = 1; tier <= TIERS; tier++) {
            int size = tierSize(tier);
            // A tier of size 0 can never finish. addDistinct returning false for an already
            // finished tier keeps the broadcast and listeners to once per team.
            if (size > 0 && completedIn(team, tier) >= size
                    && team.addDistinct("tiers_finished", String.valueOf(tier))) {
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("message.ultimateskyblock.tier_finished",
                                Component.translatable("tier.ultimateskyblock." + tier)), false);
                for (Consumer<MinecraftServer> listener : TIER_FINISHED) {
                    listener.accept(server);
                }
            }
        }
    }

    /** Completed challenges across all tiers. */
    public static int challengesDone(TeamState team) {
        // Unlike completedIn, this count includes bonus challenges.
        int done = 0;
        for (String id : team.distinct("advancements")) {
            if (challenge(id)) {
                done++;
            }
        }
        return done;
    }

    /** Completed challenges in one tier, bonus challenges excluded. */
    public static int completedIn(TeamState team, int tier) {
        int done = 0;
        for (String id : team.distinct("advancements")) {
            // The tier comes from bookTier, so a reward's tier takes precedence over the digit in
            // the id.
            if (challenge(id) && bookTier(id) == tier && !bonus(id)) {
                done++;
            }
        }
        return done;
    }

    /** How many gate challenges the tier has. Always zero when gates are switched off. */
    public static int gateCount(int tier) {
        if (!SkyblockConfig.get().gatesEnabled) {
            return 0;
        }
        int count = 0;
        // Counts from the reward definitions, not from the team, so the result is the same for any
        // team.
        for (java.util.Map.Entry<Identifier, RewardService.Reward> entry : RewardService.rewards().entrySet()) {
            RewardService.Reward reward = entry.getValue();
            if (challenge(entry.getKey().toString()) && reward.tier() == tier && reward.gate() && !reward.bonus()) {
                count++;
            }
        }
        return count;
    }

    /** How many gate challenges of this tier the team has completed. */
    public static int gatesDone(TeamState team, int tier) {
        int done = 0;
        for (String id : team.distinct("advancements")) {
            if (challenge(id) && bookTier(id) == tier && isGate(id)) {
                done++;
            }
        }
        return done;
    }

    /** Whether the challenge's reward marks it as a gate. */
    public static boolean isGate(String id) {
        // An unparseable id, or one with no reward, is not a gate.
        Identifier parsed = Identifier.tryParse(id);
        return parsed != null && RewardService.reward(parsed).map(RewardService.Reward::gate).orElse(false);
    }

    /** How many challenges the book holds in a tier; uses the scanned sizes until rewards are loaded. */
    public static int tierSize(int tier) {
        // Before rewards are loaded, the sizes counted by scan are used; tier 0 and tiers outside
        // 0-6 give 0.
        if (RewardService.rewards().isEmpty()) {
            return tier >= 0 && tier < tierSizes.length ? tierSizes[tier] : 0;
        }
        int size = 0;
        for (Identifier id : RewardService.rewards().keySet()) {
            // Once rewards are loaded, only challenges that have a reward entry are counted, so
            // challenge advancements without one no longer add to the size.
            if (challenge(id.toString()) && bookTier(id.toString()) == tier && !bonus(id.toString())) {
                size++;
            }
        }
        return size;
    }

    /** The book's tiered challenges, excluding each tier's "/gate" advancement. */
    private static boolean challenge(String id) {
        // For example, "ultimateskyblock:challenges/t2/gate" is excluded while
        // "ultimateskyblock:challenges/t2/mine" counts.
        return id.startsWith("ultimateskyblock:challenges/t") && !id.endsWith("/gate");
    }

    /** A challenge's book tier, from the reward definition or else parsed from the id. */
    public static int bookTier(String id) {
        // A reward's tier wins. Otherwise the digits after the prefix are parsed up to the next
        // slash, or to the end: "ultimateskyblock:challenges/t3/mine" and
        // "ultimateskyblock:challenges/t3" both give 3.
        Identifier parsed = Identifier.tryParse(id);
        RewardService.Reward reward = parsed == null ? null : RewardService.reward(parsed).orElse(null);
        if (reward != null) {
            return reward.tier();
        }
        String prefix = "ultimateskyblock:challenges/t";
        int slash = id.indexOf('/', prefix.length());
        try {
            // Ids outside the prefix give 0, which matches no tier from 1 to 6.
            return id.startsWith(prefix) ? Integer.parseInt(id.substring(prefix.length(), slash < 0 ? id.length() : slash)) : 0;
        } catch (NumberFormatException e) {
            // Non-numeric tiers such as "challenges/tx/a" also give 0 instead of failing.
            return 0;
        }
    }

    /** Bonus challenges never count toward a tier's size. */
    public static boolean bonus(String id) {
        // Only a reward can mark a challenge as bonus; without a reward entry it counts as a
        // normal challenge.
        Identifier parsed = Identifier.tryParse(id);
        return parsed != null && RewardService.reward(parsed).map(RewardService.Reward::bonus).orElse(false);
    }

    // -----------------------------------------------------------------------------------------
    // Team counters and distinct sets
    // -----------------------------------------------------------------------------------------

    /** Ticks a team counter by an event's position, credited to the nearest player as well. */
    private static void counter(ServerLevel level, @Nullable BlockPos pos, String name) {
        // A null position skips the nearest-player search and goes straight to the fallback.
        ServerPlayer player = pos == null ? null : nearest(level, pos);
        // Fall back to any online player when nobody is near the event.
        if (player == null && !level.getServer().getPlayerList().getPlayers().isEmpty()) {
            // The fallback is the first player in the server's list, even if that player is in
            // another level or is a spectator.
            player = level.getServer().getPlayerList().getPlayers().getFirst();
        }
        // Only with nobody online does the team total rise without crediting a player or firing a
        // trigger; that path is gated on skyblock here because addCounter is not reached.
        if (player != null) {
            addCounter(player, name, 1);
        } else if (active(level.getServer())) {
            TeamState.get(level.getServer()).add(name, 1);
        }
    }

    /**
     * Adds to the team total, credits the same amount to the player's share and fires the counter
     * trigger with the new team total, so criteria compare against the team's figure rather than
     * the player's.
     */
    public static void addCounter(ServerPlayer player, String name, long amount) {
        MinecraftServer server = player.level().getServer();
        if (!active(server)) {
            return;
        }
        long value = TeamState.get(server).add(name, amount);
        BookState.get(server).credit(name, player.getUUID(), amount);
        SkyTriggers.TEAM_COUNTER.trigger(player, name, value);
    }

    /**
     * Does not check active itself; every caller in this class checks it first.
     */
    public static void distinct(ServerPlayer player, String set, String value) {
        MinecraftServer server = player.level().getServer();
        TeamState team = TeamState.get(server);
        if (team.addDistinct(set, value)) {
            // A member is credited only when the set actually grew.
            BookState.get(server).credit(set, player.getUUID(), 1);
            // The trigger receives the set's size after the addition, so a set's criterion
            // compares against how many distinct values the team has.
            SkyTriggers.TEAM_DISTINCT.trigger(player, set, team.distinct(set).size());
        }
    }

    /** A vanilla statistic ticked; counts it for every book criterion that watches this stat. */
    public static void onStat(ServerPlayer player, Stat<?> stat, int amount) {
        // Blocks mined during a harvest of placed blocks don't count.
        if (stat.getType() == Stats.BLOCK_MINED) {
            // The check runs before the tracked lookup, so placed-block harvests never reach any
            // mined counter or set.
            Harvest harvest = Harvest.current();
            if (harvest != null && harvest.placed()) {
                return;
            }
        }
        List<Tracked> list = tracked.get(stat.getType());
        // No list means no book criterion watches this stat type. Zero or negative amounts are
        // ignored.
        if (list == null || amount <= 0 || !active(player.level().getServer())) {
            return;
        }
        // One statistic can feed several criteria, for example one counter on a single block and
        // another on a tag containing it.
        for (Tracked t : list) {
            if (!matches(stat, t)) {
                continue;
            }
            if (t.distinct()) {
                // Sets store the value's registry id, such as "minecraft:stone", so repeat events
                // with the same value add nothing.
                distinct(player, t.name(), key(stat));
            } else {
                addCounter(player, t.name(), amount);
            }
        }
    }

    /**
     * A tracked value must equal the statistic's value; otherwise the value is wrapped as a
     * registry holder and tested against the tracked tag. Raw types are used because the stat's
     * value type is only known at run time.
     */
    private static boolean matches(Stat<?> stat, Tracked t) {
        if (t.value() != null) {
            return t.value().equals(stat.getValue());
        }
        Registry registry = stat.getType().getRegistry();
        Holder holder = registry.wrapAsHolder(stat.getValue());
        return holder.is(t.tag());
    }

    /**
     * Falls back to the value's toString when the registry has no id for it.
     */
    private static String key(Stat<?> stat) {
        Registry registry = stat.getType().getRegistry();
        Identifier id = registry.getKey(stat.getValue());
        return id == null ? String.valueOf(stat.getValue()) : id.toString();
    }

    /** Records the bred species in the team's "bred" set. */
    public static void onBred(ServerPlayer player, Animal parent) {
        if (active(player.level().getServer())) {
            // The set key is the parent's entity type id, so breeding the same species twice
            // counts once.
            distinct(player, "bred", BuiltInRegistries.ENTITY_TYPE.getKey(parent.getType()).toString());
            Skills.onBred(player, parent);
        }
    }

    public static void onVillagerTrade(ServerPlayer player, Villager villager) {
        if (active(player.level().getServer())) {
            // A profession with no registry key is silently skipped.
            villager.getVillagerData().profession().unwrapKey().ifPresent(key ->
                    distinct(player, "professions", key.identifier().toString()));
        }
    }

    public static void onLavaDrip(ServerLevel level, BlockPos pos) {
        if (active(level.getServer())) {
            near(level, pos, SkyTriggers.LAVA_DRIP::trigger);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Nearby players and ticking
    // -----------------------------------------------------------------------------------------

    private static void near(ServerLevel level, BlockPos pos, Consumer<ServerPlayer> action) {
        // Default reach of 32 blocks for event triggers.
        near(level, pos, 32, action);
    }

    private static void near(ServerLevel level, BlockPos pos, int radius, Consumer<ServerPlayer> action) {
        if (!active(level.getServer())) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Only players in the event's level count, spectators excluded, and closerThan is
            // strict, so a player exactly 32 blocks away is left out.
            if (!player.isSpectator() && player.blockPosition().closerThan(pos, radius)) {
                action.accept(player);
            }
        }
    }

    /**
     * Compares squared distances, which keeps the same order without square roots. On a tie the
     * earlier player in the level's list is kept. Returns null when the level has no non-spectator
     * players.
     */
    private static @Nullable ServerPlayer nearest(ServerLevel level, BlockPos pos) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double d = player.blockPosition().distSqr(pos);
            if (!player.isSpectator() && d < bestDistance) {
                best = player;
                bestDistance = d;
            }
        }
        return best;
    }

    private static void tick(MinecraftServer server) {
        // At 20 ticks per second this runs about once a second.
        if (server.getTickCount() % 20 != 0 || !active(server)) {
            return;
        }
        TeamState team = TeamState.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) {
                continue;
            }
            // Each visited biome is added to the team's "biomes" set and credited to the first
            // player who stands in it.
            player.level().getBiome(player.blockPosition()).unwrapKey()
                    .ifPresent(key -> distinct(player, "biomes", key.identifier().toString()));
        }
        // Current in-game day, counted from the overworld clock.
        long day = server.overworld().getOverworldClockTime() / 24000L + 1;
        // Only a later day fires DAWN, so going back on the clock never repeats a dawn; the last
        // day is stored on the team and survives restarts.
        if (day > team.lastDawn()) {
            team.setLastDawn(day);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.isSpectator()) {
                    SkyTriggers.DAWN.trigger(player, (int) day);
                }
            }
        }
        // Reputation triggers fire on any change, up or down, and go to spectators too, unlike the
        // dawn trigger.
        int reputation = TraderState.get(server).reputationTier(server);
        if (reputation != lastReputationTier) {
            lastReputationTier = reputation;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                SkyTriggers.TRADER_REPUTATION.trigger(player, reputation);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Scan: index the stat watchers and count the book's tier sizes
    // -----------------------------------------------------------------------------------------

    static void scan(MinecraftServer server) {
        // Index 0 is unused; seven slots hold tiers 1 through TIERS.
        int[] sizes = new int[7];
        Map<StatType<?>, List<Tracked>> found = new HashMap<>();
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            if (!holder.id().getNamespace().equals(NS)) {
                continue;
            }
            String path = holder.id().getPath();
            if (path.startsWith("challenges/t") && !path.endsWith("/gate")) {
                // For "challenges/t2/mine" the text between the prefix and the next slash is "2".
                // A path with no slash after the prefix makes substring throw, and that case is
                // logged below.
                int slash = path.indexOf('/', "challenges/t".length());
                try {
                    int tier = Integer.parseInt(path.substring("challenges/t".length(), slash));
                    // A tier number outside 1-6 is skipped without a warning.
                    if (tier >= 1 && tier <= TIERS) {
                        sizes[tier]++;
                    }
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    UltimateSkyblock.LOGGER.warn("Challenge {} is outside the tier layout", holder.id());
                }
            }
            for (Criterion<?> criterion : holder.value().criteria().values()) {
                // Only criteria whose trigger instance is a named count are indexed; other
                // criteria in the same advancement are ignored.
                if (!(criterion.triggerInstance() instanceof SkyTriggers.NamedCountTrigger.Instance count)) {
                    continue;
                }
                // The team-distinct trigger is read as a set name; every other named-count trigger
                // is read as a counter name.
                boolean distinct = criterion.trigger() == SkyTriggers.TEAM_DISTINCT;
                Tracked t = distinct ? parseSet(server, count.name()) : parseCounter(server, count.name());
                if (t != null) {
                    // The stat type is the part before the last ":#" for a set, such as
                    // "minecraft:mined:#minecraft:logs", or before the first slash for a counter,
                    // such as "minecraft:mined/minecraft:stone".
                    StatType<?> type = statType(distinct
                            ? count.name().substring(0, count.name().lastIndexOf(":#"))
                            : count.name().substring(0, count.name().indexOf('/')));
                    List<Tracked> list = found.computeIfAbsent(type, k -> new java.util.ArrayList<>());
                    // Record equality drops duplicates, so several advancements watching the same
                    // name count each statistic only once.
                    if (!list.contains(t)) {
                        list.add(t);
                    }
                }
            }
        }
        // Both volatile fields are replaced whole, so readers see either the old or the new map,
        // never a half-built one.
        tierSizes = sizes;
        tracked = found;
        UltimateSkyblock.LOGGER.info("Challenge book tiers {}; {} stat counters tracked",
                Arrays.toString(sizes), found.values().stream().mapToInt(List::size).sum());
    }

    private static StatType<?> statType(String id) {
        return BuiltInRegistries.STAT_TYPE.getValue(Identifier.parse(id));
    }

    /**
     * Returns null with no warning when the name has no slash. An unknown stat type or value is
     * logged and yields null. A "#" after the slash selects a tag instead of a single value.
     */
    private static @Nullable Tracked parseCounter(MinecraftServer server, String name) {
        int slash = name.indexOf('/');
        if (slash < 0) {
            return null;
        }
        StatType<?> type = statType(name.substring(0, slash));
        if (type == null) {
            UltimateSkyblock.LOGGER.warn("Team counter {} names an unknown stat type", name);
            return null;
        }
        String rest = name.substring(slash + 1);
        if (rest.startsWith("#")) {
            return new Tracked(name, false, null, TagKey.create(type.getRegistry().key(),
                    Identifier.parse(rest.substring(1))));
        }
        Object value = type.getRegistry().getValue(Identifier.parse(rest));
        if (value == null) {
            UltimateSkyblock.LOGGER.warn("Team counter {} names an unknown stat value", name);
            return null;
        }
        return new Tracked(name, false, value, null);
    }

    /**
     * Splits at the last ":#", so the stat type id may itself contain a colon. The text after the
     * split becomes the tag id.
     */
    private static @Nullable Tracked parseSet(MinecraftServer server, String name) {
        int split = name.lastIndexOf(":#");
        if (split < 0) {
            return null;
        }
        StatType<?> type = statType(name.substring(0, split));
        if (type == null) {
            UltimateSkyblock.LOGGER.warn("Team set {} names an unknown stat type", name);
            return null;
        }
        return new Tracked(name, true, null, TagKey.create(type.getRegistry().key(),
                Identifier.parse(name.substring(split + 2))));
    }

    /** Snapshot of the tier sizes (index 1-6) for diagnostics. */
    public static int[] tierSizes() {
        // Returns a fresh array on each call, using the same rules as tierSize, so the figures
        // switch to reward-based counts once rewards load.
        int[] sizes = new int[7];
        for (int tier = 1; tier <= TIERS; tier++) {
            sizes[tier] = tierSize(tier);
        }
        return sizes;
    }

    /**
     * Tier arrays in this class are sized TIERS plus one so they can be indexed from 1.
     */
    public static final int TIERS = 6;
}
