package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.network.MasteryPayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.LoneHand;

import org.jspecify.annotations.Nullable;

/**
 * Mastery per skill: XP earned in a skill adds up into ranks, each new rank is announced and
 * hands out its loot table once, and the best rank shows on the tab.
 */
public final class Mastery {
    private Mastery() {}


    /** The part of an amount that still fills the level up to its cap, and the rest for mastery. */
    public record Split(long level, long mastery) {}

    /** One skill's rank and total mastery XP. */
    public record Row(String skill, int rank, long xp) {}

    /** The closest next rank: the skill index, the rank it leads to, XP into it, and its cost. */
    public record Goal(int skill, int rank, long into, long cost) {}

    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    /** Last game time a mastery marker was recorded, per player. */
    private static final Map<UUID, Long> MARKED = new HashMap<>();

    public static void register() {
        // The join work is queued onto the server thread before it reads state or sends packets.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> server.execute(() -> joined(handler.player)));
        // Both per-player maps are static and would otherwise carry over into the next server
        // started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            MARKED.clear();
            PUSH.clear();
        });
        Leaving.register("mastery.push", player -> PUSH.forget(player.getUUID()));
        ServerTickEvents.END_SERVER_TICK.register(Mastery::flush);
    }


    /** Splits an amount at the level cap; whatever does not fit goes to mastery. */
    public static Split split(long core, long worth, long coreCap) {
        // Core at or above its cap leaves no room, so all of the amount becomes mastery; e.g. core
        // 90, cap 100, worth 25 gives Split(10, 15).
        long room = Math.max(0, coreCap - core);
        long into = Math.min(worth, room);
        return new Split(into, worth - into);
    }

    /** The number of ranks fully paid for by this XP, given each rank's cost. */
    public static int rank(long xp, int[] costs) {
        long at = 0;
        int rank = 0;
        // Costs add up cumulatively; with costs {100, 200} XP 299 is rank 1 and XP 300 is rank 2.
        for (int c : costs) {
            at += c;
            if (xp < at) break;
            rank++;
        }
        return rank;
    }

    /** The gift for a skill at its cap: a percentage of the first rank's cost. */
    public static long endowment(int[] perRank, int percent) {
        // The multiply happens in long before the divide, so large costs do not overflow; e.g.
        // cost 1000 at 25 percent gives 250, and a negative percent gives 0.
        return perRank.length == 0 ? 0 : (long) perRank[0] * Math.max(0, percent) / 100;
    }

    /** The row with the highest rank, ties to the most XP, or null when no rank exists. */
    public static @Nullable Row best(List<Row> rows) {
        return rows.stream()
                .filter(r -> r.rank > 0)
                .max(Comparator.comparingInt((Row r) -> r.rank)
                        .thenComparingLong(r -> r.xp))
                .orElse(null);
    }

    /**
     * The closest next rank: the trained skill with the least XP left to its next rank, ties to
     * the skill with the most XP. Null once every trained skill is at its last rank.
     */
    public static @Nullable Goal goal(int[] perRank, long[] xp) {
        Goal best = null;
        long bestCost = 0;
        long bestInto = 0;
        for (int s = 0; s < xp.length; s++) {
            // Skills with no mastery XP are never offered as a goal.
            if (xp[s] <= 0) continue;
            int rank = rank(xp[s], perRank);
            if (rank >= perRank.length) continue;
            long into = 0;
            for (int i = 0; i < rank; i++) into += perRank[i];
            into = xp[s] - into;
            // left is the XP still missing; e.g. costs {100, 200} and XP 150 give rank 1, into 50,
            // left 150.
            long left = perRank[rank] - into;
            // A lower remaining cost wins; on a tie the skill with more total XP wins.
            if (best == null || left < bestCost || left == bestCost && xp[s] > bestInto) {
                best = new Goal(s, rank + 1, into, perRank[rank]);
                bestCost = left;
                bestInto = xp[s];
            }
        }
        return best;
    }

    /** The goal as a line: the rank numeral, XP into it and its cost. */
    public static Component goalLine(Goal goal) {
        return Component.translatable("mastery.ultimateskyblock.goal",
                ROMAN[Math.max(1, Math.min(ROMAN.length, goal.rank)) - 1],
                String.format(Locale.ROOT, "%,d", goal.into),
                String.format(Locale.ROOT, "%,d", goal.cost));
    }

    /** The goal from a player's stored mastery XP across all skills. */
    public static @Nullable Goal goal(MinecraftServer server, UUID player) {
        Skill[] skills = Skill.values();
        long[] xp = new long[skills.length];
        for (int s = 0; s < skills.length; s++) xp[s] = xp(server, player, skills[s]);
        return goal(SkyblockConfig.get().masteryXpPerRank, xp);
    }


    /** The unmentored share of the overflow, in proportion to the unmentored part of the amount. */
    public static long unmentored(long overflow, long worth, long staked) {
        if (worth <= 0 || overflow <= 0) return 0;
        // The overflow is split in the ratio staked/worth and rounded to the nearest whole; e.g.
        // overflow 10, worth 40, staked 10 gives 3.
        return Math.round((double) overflow * staked / worth);
    }

    /** Minimum game ticks between two mastery markers of one player. */
    public static final long MARKER_TICKS = 1200;

    public static boolean markerDue(@Nullable Long last, long now) {
        // A clock that went backwards, such as after a world swap, counts as due so markers
        // resume.
        return last == null || now < last || now - last >= MARKER_TICKS;
    }


    public static long xp(MinecraftServer server, UUID player, Skill skill) {
        return MasteryState.get(server).xp(player, skill.id());
    }

    public static int rank(MinecraftServer server, UUID player, Skill skill) {
        return rank(xp(server, player, skill), SkyblockConfig.get().masteryXpPerRank);
    }

    /** Grants mastery XP in a skill and announces every rank it reaches. */
    public static void add(ServerPlayer player, Skill skill, long amount) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (amount <= 0 || !cfg.masteryEnabled || player instanceof FakePlayer) return;
        MinecraftServer server = player.level().getServer();
        MasteryState state = MasteryState.get(server);
        // Data from a newer schema stays read-only, so no XP, markers or rewards are produced.
        if (state.newer()) return;
        amount = LoneHand.masteryXp(server, amount);
        UUID id = player.getUUID();
        long before = state.xp(id, skill.id());
        int from = rank(before, cfg.masteryXpPerRank);
        // The endowment is added to the old total, so a rank it alone completes is still announced
        // by the loop below.
        if (state.endow(id, skill.id())) {
            before += endowment(cfg.masteryXpPerRank, cfg.masteryEndowPercent);
            Telemetry.note(server, "mastery_endowed", skill.id(), player);
        }
        long after = before + amount;
        state.setXp(id, skill.id(), after);
        Telemetry.count(server, player, "mastery.xp." + skill.id(), amount);
        marker(server, player);
        int to = rank(after, cfg.masteryXpPerRank);
        // Each rank crossed is announced on its own, so a large gain over several ranks gives
        // several announcements.
        for (int r = from + 1; r <= to; r++) reach(player, skill, r);
        if (to > from) {
            send(player);
        } else {
            // No rank to announce yet — small gains coalesce into one throttled push.
            PUSH.mark(player.getUUID());
        }
    }

    /** Records a mastery marker, at most one per MARKER_TICKS per player. */
    private static void marker(MinecraftServer server, ServerPlayer player) {
        long now = player.level().getGameTime();
        if (markerDue(MARKED.get(player.getUUID()), now)) {
            MARKED.put(player.getUUID(), now);
            Telemetry.marker(server, "mastery", player);
        }
    }

    /** A rank just reached: note it, announce it, play the cue and hand out its loot once. */
    private static void reach(ServerPlayer player, Skill skill, int rank) {
        MinecraftServer server = player.level().getServer();
        Telemetry.note(server, "mastery_rank", skill.id() + ":" + rank, player);
        Overlay.sendQueued(player, Component.translatable("message.ultimateskyblock.mastery_rank",
                skill.displayName(), Component.translatable(
                        "mastery.ultimateskyblock." + skill.id() + "." + rank)));
        Signals.emit(player.level(), player.blockPosition(), Signals.Tier.MAJOR,
                Signals.cue("mastery.title"));

        // Each rank's loot table is rolled only once per player.
        if (MasteryState.get(server).give(player.getUUID(), skill.id(), rank)) {
            ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath("ultimateskyblock",
                            "gameplay/mastery/" + skill.id() + "/" + rank));
            // The loot context uses the overworld whatever dimension the player is in.
            ServerLevel level = server.overworld();
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.THIS_ENTITY, player)
                    .withParameter(LootContextParams.ORIGIN, player.position())
                    .create(LootContextParamSets.ADVANCEMENT_REWARD);
            server.reloadableRegistries().getLootTable(key)
                    .getRandomItems(params)
                    .forEach(stack -> Handout.give(player, stack));
        }
    }

    private static void joined(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server) || !SkyblockConfig.get().masteryEnabled) return;
        // A skill that reached its cap gets its one-time endowment.
        SkyblockConfig cfg = SkyblockConfig.get();
        MasteryState state = MasteryState.get(server);
        for (Skill skill : Skill.values()) {
            int lv = Skills.cap(server, player.getUUID(), skill);
            // Only skills whose XP reaches the cap level earn the endowment; endow comes second so
            // the marker is only set on a qualifying skill.
            if (Skills.xp(server, player.getUUID(), skill) >= SkillCurve.xpFor(lv)
                    && state.endow(player.getUUID(), skill.id())) {
                state.setXp(player.getUUID(), skill.id(),
                        state.xp(player.getUUID(), skill.id())
                                + endowment(cfg.masteryXpPerRank, cfg.masteryEndowPercent));
                Telemetry.note(server, "mastery_endowed", skill.id(), player);
            }
        }
        // Every join gets a full push, including when no endowment was granted.
        send(player);
    }

    /** Throttles the pushes that follow XP gains without a new rank. */
    private static final MasteryPush PUSH = new MasteryPush();

    private static void flush(MinecraftServer server) {
        // The check skips the timer and iteration on ticks when nobody is waiting.
        if (PUSH.isEmpty()) return;
        try (Perf.Timer ignored = Perf.time("mastery.push")) {
            for (UUID id : PUSH.due(server.getTickCount())) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Players who left since being marked are dropped, since due already cleared them.
                if (player != null) send(player);
            }
        }
    }

    public static boolean pushPending(UUID player) {
        return PUSH.pending(player);
    }

    private static MasteryPayload payload(MinecraftServer server, UUID id) {
        int[] per = SkyblockConfig.get().masteryXpPerRank;
        List<Integer> ranks = new ArrayList<>();
        List<Long> into = new ArrayList<>();
        for (Skill skill : Skill.values()) {
            long xp = xp(server, id, skill);
            int rank = rank(xp, per);
            long spent = 0;
            // Subtracting the paid ranks leaves the XP into the next rank; at the last rank this
            // is the excess past the final cost.
            for (int i = 0; i < Math.min(rank, per.length); i++) spent += per[i];
            ranks.add(rank);
            into.add(xp - spent);
        }
        List<Integer> costs = new ArrayList<>();
        for (int c : per) costs.add(c);
        return new MasteryPayload(ranks, into, costs);
    }

    /** Sends the current mastery state to the player, if the client accepts it. */
    public static void send(ServerPlayer player) {
        // The throttle resets even when the client cannot accept the payload, so no retry is
        // queued for it.
        PUSH.sentNow(player.getUUID(), player.level().getServer().getTickCount());
        if (ServerPlayNetworking.canSend(player, MasteryPayload.TYPE)) {
            ServerPlayNetworking.send(player, payload(player.level().getServer(), player.getUUID()));
        }
    }

    /** The name of the player's best rank for the tab, or {@code null} without a rank. */
    public static @Nullable Component tabTitle(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        List<Row> rows = new ArrayList<>();
        for (Skill skill : Skill.values()) {
            rows.add(new Row(skill.id(), rank(server, player.getUUID(), skill),
                    xp(server, player.getUUID(), skill)));
        }
        Row best = best(rows);
        return best == null
                ? null
                : Component.translatable("mastery.ultimateskyblock." + best.skill + "." + best.rank);
    }
}
