package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lore.Echoes;
import no.garnera.ultimateskyblock.lore.LinkRules;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.network.BestiaryPayload;
import no.garnera.ultimateskyblock.network.MomentPayload;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.oath.Quarry;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.OnboardingFacts;

import org.jspecify.annotations.Nullable;

/**
 * The Bestiary: kills of counted monsters credit halves per kind, and every completed rank pays
 * Slaying xp, a trophy and milestones. A witness credits one half, every other source two.
 * {@link #migrate} converts the legacy per-kind kill counts into halves and claimed ranks.
 */
public final class Bestiary {

    /** Halves a non-witness source credits, and what a witness credits. */
    public static final int KILL_HALVES = 2;
    /**
     * A witness earns half of what a killer earns: with the kill at 2, a witness gets 1.
     */
    public static final int WITNESS_HALVES = 1;

    /** Where a credit came from. */
    public enum Source { KILL, ASSIST, MARK, WITNESS, TRAP, BREAK, ELITE, NEMESIS, CONTRACT }

    /**
     * A stage of the shared credit valve: returns a factor for this grant. All stages are combined
     * by {@link Ledger#factor}, capped by config.
     */
    @FunctionalInterface
    public interface Factor {
        double apply(ServerPlayer player, String kind, Source source);
    }

    /**
     * Insertion order is kept, so stages are applied in the order first registered; replacing a
     * key keeps its old position.
     */
    private static final Map<String, Factor> FACTORS = new LinkedHashMap<>();

    /** Cache of whether a kind without its own entry still gets a page. */
    private static final Map<String, Boolean> PAGE_KINDS = new HashMap<>();

    private Bestiary() {
    }

    public static void register() {
        // Entries load before migration, because migration needs thresholds and page checks from
        // the loaded data.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            BestiaryData.load(server);
            migrate(server);
        });
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> BestiaryData.load(server));
        // Deferred to the server thread so migration and payouts never run on the network thread.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> joined(handler.player)));
        // The page cache holds answers from probe entities built in one server, so it is dropped
        // on stop.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PAGE_KINDS.clear());
        BestiarySync.register();
        Tricks.register();
        Sightings.register();
        BossBars.register();
        Elites.register();
        Nemeses.register();
        RedMoon.register();
        Plinths.register();
        HuntBoard.register();
    }

    /** Pushes the Bestiary to every player again. */
    public static void refresh(MinecraftServer server) {
        BestiarySync.changedAll(server);
    }

    public static int halves(MinecraftServer server, UUID player, String kind) {
        return BestiaryState.peek(server).page(player, kind).halves();
    }

    /** Current rank for one kind, 0–5 by halves. */
    public static int rank(MinecraftServer server, UUID player, String kind) {
        // Bosses have no rank.
        if (Bosses.def(kind).isPresent()) return 0;
        // A page with no halves ranks 0, since thresholds come from the bracket and the count
        // starts at zero.
        return Ledger.rank(halves(server, player, kind), BestiaryData.thresholds(kind));
    }

    /** How many kinds the player has reached at least the given rank in. */
    public static int kindsAtLeast(MinecraftServer server, UUID player, int rank) {
        int count = 0;
        for (var page : BestiaryState.peek(server).pages(player).entrySet()) {
            // Ranks are computed from current halves, not claimed bits, so a rank reached but not
            // yet paid still counts.
            if (Ledger.rank(page.getValue().halves(),
                BestiaryData.thresholds(page.getKey())) >= rank) count++;
        }
        return count;
    }

    /** Extra rare-drop chance for this hunter against this mob, as a probability. */
    public static double rareChance(ServerPlayer hunter, LivingEntity victim) {
        String kind = BestiaryData.kind(victim);
        if (!BestiaryData.counts(victim) || !BestiaryData.rare(kind)) return 0.0;
        SkyblockConfig cfg = SkyblockConfig.get();
        // Wither skeletons use their own cap; every other rare kind shares the resource cap.
        double cap = kind.equals("minecraft:wither_skeleton") ? cfg.rareKeyBonusCap : cfg.rareResourceBonusCap;
        double percent = rank(hunter.level().getServer(), hunter.getUUID(), kind) * cfg.bestiaryRarePerRank
            + Skills.level(hunter, Skill.SLAYING) * cfg.slayingRarePerLevel;
        // Config values are percents: rank 3 at 2 per rank plus Slaying 10 at 0.5 per level gives
        // 11, capped, then 0.11.
        return Math.min(cap, percent) / 100.0;
    }

    /** Registers a credit-valve stage under a key, replacing any stage with that key. */
    public static void factor(String key, Factor factor) {
        FACTORS.put(key, factor);
    }

    public static void removeFactor(String key) {
        FACTORS.remove(key);
    }

    /** The combined multiplier of every stage, capped by config. */
    static double factor(ServerPlayer player, String kind, Source source) {
        // With no stages registered the array is empty and Ledger.factor decides the result alone.
        double[] factors = new double[FACTORS.size()];
        int i = 0;
        for (Factor factor : FACTORS.values()) factors[i++] = factor.apply(player, kind, source);
        return Ledger.factor(factors, SkyblockConfig.get().bestiaryCreditMaxFactor);
    }

    /** Credits the mob's kind for this player, leveling up at the thresholds. Returns halves granted. */
    public static int credit(ServerPlayer player, LivingEntity mob, int halves, Source source) {
        return BestiaryData.counts(mob) ? credit(player, BestiaryData.kind(mob), halves, source) : 0;
    }

    /**
     * Credits a kind by id, for deeds that are about a kind rather than an entity. Pays any ranks
     * now owed and returns the halves granted after the credit valve.
     */
    public static int credit(ServerPlayer player, String kind, int halves, Source source) {
        MinecraftServer server = player.level().getServer();
        // Nothing is stored or paid when halves are zero or negative, or while skills are off or
        // the player is not earning.
        if (halves <= 0 || !Skills.active(server) || !Skills.earning(player)) return 0;
        // The valve may scale the grant down to zero; the page is still touched and synced.
        int given = Ledger.scaled(halves, factor(player, kind, source));
        BestiaryState.Page page = BestiaryState.get(server).add(player.getUUID(), kind, given);
        // Only a direct kill feeds the link atom; assists, witnesses and other sources do not.
        if (source == Source.KILL) Links.atom(server, LinkRules.kill(kind));

        List<BestiaryPayload.RankUp> ups = new ArrayList<>();
        // Due is a bitmask of ranks reached but not claimed, so several ranks can be paid at once.
        int due = Ledger.due(page.halves(), page.claimed(), BestiaryData.thresholds(kind));
        if (due != 0) pay(player, kind, due, ups);

        BestiarySync.changed(player, ups);
        return given;
    }

    /** Total ranks a player has claimed, across all kinds. */
    public static int ranksHeld(MinecraftServer server, UUID id) {
        int held = 0;
        for (BestiaryState.Page page : BestiaryState.get(server).pages(id).values()) {
            // Bits 1–5 are the claimed ranks.
            held += Integer.bitCount(page.claimed() & Ledger.ALL);
        }
        return held;
    }

    /**
     * Pays every newly-owed rank of one kind: Slaying xp, trophy, triggers. Rank 5 also collects the
     * kind's marrow secret and is announced to everyone.
     */
    private static void pay(ServerPlayer player, String kind, int ranks, List<BestiaryPayload.RankUp> ups) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Read before claiming so the milestone check below sees the total before this payout.
        int heldBefore = ranksHeld(server, id);
        BestiaryState.get(server).claim(id, kind, ranks);
        boolean trophy = false;
        int top = 0;
        for (int rank = 1; rank <= Ledger.RANKS; rank++) {
            // Ranks are walked low to high so the trophy, xp and announcements arrive in order and
            // top ends as the highest.
            if ((ranks & Ledger.bit(rank)) == 0) continue;
            top = rank;
            // Xp is measured as a before/after difference so the payload reports what was actually
            // gained after any scaling in Skills.
            long before = Skills.xp(server, id, Skill.SLAYING);
            CreatureStudies.earned(player, kind, rank);
            Skills.award(player, Skill.SLAYING, SkyblockConfig.get().bestiaryRankXp * rank);
            int xp = (int) (Skills.xp(server, id, Skill.SLAYING) - before);
            ItemStack given = Trophies.pay(player, kind, rank);
            trophy |= !given.isEmpty();
            ups.add(new BestiaryPayload.RankUp(kind, rank, xp, given));
            SkyTriggers.BESTIARY_RANK.trigger(player, kind, rank, r -> kindsAtLeast(server, id, r));
            if (rank == Ledger.RANKS) Echoes.collect(server, "marrow_secret/"
                + kind.substring(kind.indexOf(':') + 1), player);
            Telemetry.note(server, "bestiary_rank", kind + ":" + rank, player);
            if (rank == Ledger.RANKS) MomentPayload.broadcast(server, MomentPayload.Rarity.RARE,
                Component.translatable("message.ultimateskyblock.bestiary_mastered",
                    player.getDisplayName(), BestiaryData.name(kind)).withStyle(ChatFormatting.GOLD));
        }
        // Bit 0 is masked off to match ranksHeld, which counts only bits 1 to 5.
        int heldAfter = heldBefore + Integer.bitCount(ranks & Ledger.ALL);
        for (String milestone : Ledger.rankMilestones(heldBefore, heldAfter)) {
            if (milestone.equals("first_rank")) {
                OnboardingFacts.deed(server, "first_rank");
                Hints.onOwed(player, "first_rank");
            } else {
                Hints.onOwed(player, "second_rank");
            }
        }
        // Sent once per payout, not per rank, at major tier if the highest rank paid is 3 or more.
        Signals.emit(player.level(), player.blockPosition(),
            top >= 3 ? Signals.Tier.MAJOR : Signals.Tier.NOTABLE, Signals.cue("bestiary.rank"));
        if (trophy) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7F, 1.6F);
        }
    }

    /**
     * Who credits a kill (all needing to be living, earning crew): the killer, players who hit the
     * victim within the assist window, the hunter who marked it as quarry, and players within the
     * witness radius. Witnesses are only added when someone else took part.
     */
    public static void onKill(LivingEntity victim, @Nullable ServerPlayer killer) {
        if (!(victim.level() instanceof ServerLevel level) || !Skills.active(level.getServer())
            || !BestiaryData.counts(victim)) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        MinecraftServer server = level.getServer();
        // First source wins per player: kill > assist > mark > witness.
        Map<ServerPlayer, Source> parts = new LinkedHashMap<>();
        if (killer != null && crew(killer)) parts.put(killer, Source.KILL);
        for (UUID id : KillCredit.contributors(victim, cfg.bestiaryAssistTicks)) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && crew(player)) parts.putIfAbsent(player, Source.ASSIST);
        }
        UUID hunter = Oaths.quarry(victim);
        ServerPlayer marked = hunter == null ? null : server.getPlayerList().getPlayer(hunter);
        if (marked != null && crew(marked)) parts.putIfAbsent(marked, Source.MARK);
        // With no killer, assist or mark, nobody is credited, not even players standing nearby.
        if (parts.isEmpty()) return;
        // Squared so it can be compared to distanceToSqr without a square root.
        double radius = (double) cfg.bestiaryWitnessRadius * cfg.bestiaryWitnessRadius;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == level && !parts.containsKey(player) && crew(player)
                && player.distanceToSqr(victim) <= radius) parts.put(player, Source.WITNESS);
        }
        String kind = BestiaryData.kind(victim);
        // The quarry's own hunter earns multiplied credit when a player kills the quarry.
        UUID doubled = hunter != null && killer != null && Quarry.enabled(server) ? hunter : null;
        parts.forEach((player, source) -> {
            boolean mine = player.getUUID().equals(doubled);
            credit(player, kind, halves(source, mine, cfg.quarryBestiaryKills), source);
            if (mine) Telemetry.count(server, player, "quarry.credit", cfg.quarryBestiaryKills);
        });
    }

    /** Halves a source credits, multiplied by the quarry kill count for the quarry's own hunter. */
    public static int halves(Source source, boolean quarryOfThisHunter, int kills) {
        int base = source == Source.WITNESS ? WITNESS_HALVES : KILL_HALVES;
        // A kill count of zero or below still pays the base once rather than nothing.
        return quarryOfThisHunter ? base * Math.max(1, kills) : base;
    }

    private static boolean crew(ServerPlayer player) {
        // Dead players, fake players and ghosts are left out of every credit role.
        return !(player instanceof FakePlayer)
            && player.isAlive() && Skills.earning(player) && Ghosts.isLivingTeammate(player);
    }

    private static void joined(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server)) return;
        // Runs on every join; after the first run the legacy map is empty and it returns at once.
        migrate(server);
        catchUp(player);
    }

    /**
     * Pays any ranks owed but not yet claimed, pushes the full ledger, and delivers the catch-up
     * moment if the migration rewrote the player's pages. Returns the moment text, if any.
     */
    public static @Nullable Component catchUp(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        BestiaryState state = BestiaryState.get(server);
        UUID id = player.getUUID();
        if (!Skills.earning(player)) {
            // A non-earning player still gets the full ledger, but nothing is paid or announced.
            BestiarySync.send(player, List.of());
            return null;
        }
        List<BestiaryPayload.RankUp> ups = new ArrayList<>();
        List<Component> news = new ArrayList<>();
        // Copied because pay claims ranks and writes pages while this loop runs.
        for (var page : Map.copyOf(state.pages(id)).entrySet()) {
            String kind = page.getKey();
            int[] thresholds = BestiaryData.thresholds(kind);
            int due = Ledger.due(page.getValue().halves(), page.getValue().claimed(), thresholds);
            if (due == 0) continue;
            pay(player, kind, due, ups);
            news.add(Component.translatable("message.ultimateskyblock.bestiary_rank",
                BestiaryData.name(kind), Ledger.numeral(Ledger.rank(page.getValue().halves(), thresholds))));
        }
        BestiarySync.send(player, ups);
        // The flag is cleared even when nothing was due, so the moment is offered only once.
        if (!state.rewritten(id)) return null;
        state.setRewritten(id, false);
        if (news.isEmpty()) return null;
        Component line = Component.translatable("message.ultimateskyblock.bestiary_rewritten",
            ComponentUtils.formatList(news, Component.literal(", "))).withStyle(ChatFormatting.YELLOW);
        MomentPayload.send(player, MomentPayload.Rarity.RARE, line);
        return line;
    }

    /** Converts the legacy kill counts into halves and claimed ranks, then clears them. */
    public static void migrate(MinecraftServer server) {
        if (!Skills.active(server)) return;
        SkillState skills = SkillState.get(server);
        Map<UUID, Map<String, Integer>> legacy = skills.legacyKills();
        if (legacy.isEmpty()) return;
        BestiaryState state = BestiaryState.get(server);
        for (var player : legacy.entrySet()) {
            UUID id = player.getKey();
            boolean due = false;
            for (var kills : player.getValue().entrySet()) {
                String kind = kills.getKey();
                // Counts for kinds that get no page are dropped, though the player's legacy map is
                // still cleared below.
                if (!pageKind(server, kind)) continue; // not a page kind
                Ledger.Moved moved = Ledger.migrate(kills.getValue(), Ledger.OLD_THRESHOLDS);
                BestiaryState.Page page = state.page(id, kind);
                // Summed as long and clamped so existing plus migrated halves cannot wrap
                // negative.
                int halves = (int) Math.min(Integer.MAX_VALUE, (long) page.halves() + moved.halves());
                // Claimed bits are merged, never removed, so migration cannot take back paid
                // ranks.
                int claimed = page.claimed() | moved.claimed();
                state.set(id, kind, halves, claimed);
                due |= Ledger.due(halves, claimed, BestiaryData.thresholds(kind)) != 0;
            }
            if (due) state.setRewritten(id, true);
            // Cleared per player after conversion so a later run cannot add the same kills twice.
            skills.clearLegacyKills(id);
        }
    }

    private static boolean pageKind(MinecraftServer server, String id) {
        if (BestiaryData.entry(id) != null) return true;
        // Kinds with an entry skip the cache, so it only holds answers for kinds without their own
        // entry.
        return PAGE_KINDS.computeIfAbsent(id, key -> {
            var type = BestiaryData.type(key);
            if (type == null) return false;
            // A throwaway entity is built only to test tags and type; it is discarded straight
            // after.
            Entity probe = type.create(server.overworld(), EntitySpawnReason.LOAD);
            boolean page = probe != null && BestiaryData.counts(probe);
            if (probe != null) probe.discard();
            return page;
        });
    }
}
