package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.lead.LeadState;
import no.garnera.ultimateskyblock.lead.Leads;
import no.garnera.ultimateskyblock.network.TrackerPayload;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the HUD tracker. {@link #current} picks one challenge
 * advancement for the team; each player's view of it is sent to clients that
 * can receive the payload, only when it changed and again after joining.
 * Counts come from the team's counters, not from advancement progress.
 */
public final class Tracker {
	private static final String PREFIX = "challenges/t";

	/** Current team target, kept until it stops qualifying or a challenge completes. */
	private static @Nullable Identifier tracked;

	/** Completed tracker challenges when the target was last chosen; a change forces a new pick. */
	private static int trackedAtDone = -1;

	/**
	 * Last payload sent per player; a player is only sent a new one when it differs, and removing
	 * an entry forces a resend.
	 */
	private static final Map<UUID, TrackerPayload> SENT = new HashMap<>();

	/** Last team target, for the switch telemetry; empty = reset. */
	private static String lastTarget = "";

	private Tracker() {}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs once a second (every 20 ticks), offset to tick 7 of each second, and only on
			// skyblock worlds.
			if (server.getTickCount() % 20 == 7 && SkyblockState.isSkyblock(server)) {
				Tracker.update(server);
			}
		});

		// a fresh client starts untracked — replay the current aim on join
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				server.execute(() -> SENT.remove(handler.player.getUUID())));

		// Static state outlives a server instance in the same process, so everything is reset on
		// stop; trackedAtDone = -1 never matches a real count and forces a fresh pick.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			tracked = null;
			trackedAtDone = -1;
			lastTarget = "";
			SENT.clear();
		});
	}

	private static void update(MinecraftServer server) {
		TrackerPayload suggested = Tracker.current(server);
		// log when the team target changes
		noteSwitch(server, suggested);

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			TrackerPayload payload = Tracker.shown(server, player, suggested);
			// Clients that cannot receive the payload get no entry in SENT, so they are rechecked
			// every update.
			if (!payload.equals(SENT.get(player.getUUID())) && ServerPlayNetworking.canSend(player, TrackerPayload.TYPE)) {
				ServerPlayNetworking.send(player, payload);
				SENT.put(player.getUUID(), payload);
			}
		}
	}

	/** Records a change of team target as old:new advancement paths. */
	static void noteSwitch(MinecraftServer server, TrackerPayload suggested) {
		String now = suggested.advancement();
		if (!now.equals(lastTarget)) {
			// Switches to or from no target only update lastTarget; the telemetry records just
			// real target-to-target changes.
			if (!lastTarget.isEmpty() && !now.isEmpty()) {
				Telemetry.note(server, "ui_tracker_switch",
						path(lastTarget) + ":" + path(now), null);
			}
			lastTarget = now;
		}
	}

	private static String path(String id) {
		// Strips the namespace; with no ':' indexOf gives -1 and the whole id is kept.
		return id.substring(id.indexOf(':') + 1);
	}

	/** What one player's HUD actually shows: their own target with route hints, side goal and open-tier status appended. */
	public static TrackerPayload shown(MinecraftServer server, ServerPlayer player, TrackerPayload suggested) {
		return Tracker.withTier(server, player, Goals.tracked(player, suggested));
	}

	public static TrackerPayload current(MinecraftServer server) {
		TeamState team = TeamState.get(server);
		Set<String> done = team.distinct("advancements");
		int open = team.openTier();
		// Only completions with the tracker prefix count, so other advancements never trigger a
		// re-pick.
		int completedCount = (int) done.stream().filter(id -> id.startsWith("ultimateskyblock:" + PREFIX)).count();

		// keep the previous target unless it no longer qualifies or a challenge was completed
		AdvancementHolder current = tracked == null ? null : server.getAdvancements().get(tracked);
		// Any completion of a tracker challenge changes completedCount and forces a re-rank, even
		// when the current target still qualifies.
		if (current == null || !candidate(current, open, done) || completedCount != trackedAtDone) {
			List<TrackerRank.Candidate> candidates = new ArrayList<>();
			// Whole in-game days from the overworld clock; 48,000 ticks gives day 2. A reward
			// whose passiveUntilDay is still ahead marks the candidate passive.
			long today = server.overworld().getOverworldClockTime() / 24000L;
			for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
				if (!candidate(holder, open, done)) continue;
				long[] p = Tracker.progress(server, team, holder);
				RewardService.Reward reward = RewardService.reward(holder.id()).orElse(null);
				candidates.add(new TrackerRank.Candidate(holder.id().toString(), Tracker.tier(holder),
						Tracker.order(holder), Tracker.order(holder) < 100, Progress.bonus(holder.id().toString()),
						reward != null && today < reward.passiveUntilDay(),
						reward == null ? 3 : reward.effort(), p[0], p[1]));
			}
			// Challenges still to finish before the next tier opens; the tier size minus 2 is the
			// threshold. A tier of 10 with 5 done gives 3.
			int more = Progress.tierSize(open) - 2 - Progress.completedIn(team, open);
			SkyblockConfig cfg = SkyblockConfig.get();
			current = TrackerRank.pick(candidates, new TrackerRank.Settings(open, more,
							cfg.trackerNearTierMore, cfg.trackerQuickWinEffort))
					.map(candidate -> server.getAdvancements().get(Identifier.parse(candidate.id())))
					.orElse(null);
			tracked = current == null ? null : current.id();
			trackedAtDone = completedCount;
		}

		if (current == null) return TrackerPayload.NONE;

		long[] client = Tracker.progress(server, team, current);
		// candidate() rejects holders with no display, so a tracked target always has one.
		DisplayInfo display = current.value().display().orElseThrow();
		return new TrackerPayload(current.id().toString(), display.title(), Tracker.hud(current), client[0], client[1]);
	}

	/** The tracker's HUD body: the objective, plus a grey italic hint line when a hint translation exists. */
	static Component hud(AdvancementHolder holder) {
		String hintKey = "advancements." + holder.id().getNamespace() + "."
				+ holder.id().getPath().replace('/', '.') + ".hint";
		return FieldText.has(hintKey)
				? objective(holder).copy().append("\n")
						.append(Component.translatable(hintKey)
								.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC))
				: objective(holder);
	}

	/** Roman numerals for tier labels; index 0 is unused. */
	private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI"};

	private static TrackerPayload withTier(MinecraftServer server, ServerPlayer player, TrackerPayload payload) {
		TeamState team = TeamState.get(server);
		int open = team.openTier();
		// Same "more" formula as in current(), so the tier line agrees with the ranking.
		int more = Progress.tierSize(open) - 2 - Progress.completedIn(team, open);

		// no challenge target: show the side goal alone, if there is one
		if (payload.advancement().isEmpty()) {
			TrackerGoal.Line own = TrackerGoal.of(server, player);
			return own == null ? payload
					: new TrackerPayload("", own.text(), own.text(), 0L, 0L, own.step());
		}

		MutableComponent objective = payload.objective().copy();
		AdvancementHolder holder = server.getAdvancements().get(Identifier.parse(payload.advancement()));
		if (holder != null) {
			for (Component line : Tracker.routeLines(server, team, holder)) {
				objective.append("\n").append(line);
			}
		}

		// the side goal goes below the route hints
		TrackerGoal.Line own = TrackerGoal.of(server, player);
		if (own != null) objective.append("\n").append(own.text());

		// ROMAN runs to VI, so open + 1 is only indexed while open is below 6.
		if (open >= 1 && open < 6 && more > 0) {
			objective.append("\n").append(Component.translatable("hud.ultimateskyblock.tier_progress",
							ROMAN[open], more, ROMAN[open + 1])
					.withStyle(ChatFormatting.AQUA));
		}
		// in the first tier, point at the advancements screen key
		if (open == 1) {
			objective.append("\n").append(Component.translatable("hud.ultimateskyblock.book_key",
					Component.keybind("key.advancements")).withStyle(ChatFormatting.DARK_GRAY));
		}
		return new TrackerPayload(payload.advancement(), payload.title(), objective,
				payload.have(), payload.need(), own == null ? 0 : own.step());
	}

	/**
	 * The top open candidates: the current target first, then main-path
	 * challenges by order, then the rest by progress fraction, tier and order.
	 */
	public static List<AdvancementHolder> suggestions(MinecraftServer server, int limit) {
		TeamState team = TeamState.get(server);
		Set<String> done = team.distinct("advancements");
		int open = team.openTier();
		String first = Tracker.current(server).advancement();
		List<AdvancementHolder> out = new ArrayList<>();
		for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
			if (Tracker.candidate(holder, open, done)) {
				out.add(holder);
			}
		}
		out.sort((a, b) -> {
			boolean af = a.id().toString().equals(first);
			boolean bf = b.id().toString().equals(first);
			if (af != bf) return af ? -1 : 1;

			// Main path means order under 100 and a tier not already behind the open one; these
			// come before the rest, ordered by book order.
			boolean ap = Tracker.order(a) < 100 && Tracker.tier(a) >= open;
			boolean bp = Tracker.order(b) < 100 && Tracker.tier(b) >= open;
			if (ap != bp) return ap ? -1 : 1;
			if (ap) {
				return Integer.compare(Tracker.order(a), Tracker.order(b));
			}

			// b is compared to a so that higher fractions sort first.
			int fraction = Double.compare(Tracker.fraction(server, team, b), Tracker.fraction(server, team, a));
			if (fraction != 0) return fraction;
			return Tracker.earlier(a, b) ? -1 : 1;
		});
		// Copies the sublist so the result does not keep the full list alive.
		return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
	}

	private static double fraction(MinecraftServer server, TeamState team, AdvancementHolder holder) {
		long[] p = Tracker.progress(server, team, holder);
		return p[1] > 0 ? p[0] / (double) p[1] : 0;
	}

	/**
	 * The route hints in display order: the lead that gets closer, then an
	 * item the team has not yet recorded in its codex.
	 */
	public static List<Component> routeLines(MinecraftServer server, TeamState team, AdvancementHolder holder) {
		List<Component> lines = new ArrayList<>(2);
		Leads.Lead lead = Tracker.routeLead(server, team, holder);
		if (lead != null) {
			lines.add(Component.translatable("hud.ultimateskyblock.tracker_or",
					Component.translatable(lead.text())).withStyle(ChatFormatting.GRAY));
		}
		String item = RewardService.reward(holder.id()).map(r -> r.needsItem()).orElse("");
		if (!item.isEmpty() && !team.distinct("codex").contains(item)) {
			// Item ids come from reward data; an id the registry does not know resolves to the
			// registry default rather than failing here.
			Item needed = BuiltInRegistries.ITEM.getValue(Identifier.parse(item));
			lines.add(Component.translatable("hud.ultimateskyblock.tracker_needs",
					needed.getDefaultInstance().getHoverName()).withStyle(ChatFormatting.GRAY));
		}
		return lines;
	}

	/** The plain objective line. */
	static Component objective(AdvancementHolder holder) {
		return Component.translatable("advancements." + holder.id().getNamespace() + "."
				+ holder.id().getPath().replace('/', '.') + ".objective");
	}

	private static int order(AdvancementHolder holder) {
		return RewardService.reward(holder.id()).map(r -> r.order()).orElse(Integer.MAX_VALUE);
	}

	private static boolean earlier(AdvancementHolder a, AdvancementHolder b) {
		if (Tracker.tier(a) != Tracker.tier(b)) return Tracker.tier(a) < Tracker.tier(b);

		int oa = RewardService.reward(a.id()).map(r -> r.order()).orElse(Integer.MAX_VALUE);
		int ob = RewardService.reward(b.id()).map(r -> r.order()).orElse(Integer.MAX_VALUE);
		// Falls back to comparing ids, so distinct holders never compare as equal.
		return oa != ob ? oa < ob : a.id().compareTo(b.id()) < 0;
	}

	/** Tracker-eligible: any uncompleted challenge in an open tier, plus a bridge from the next tier. */
	static boolean candidate(AdvancementHolder holder, int open, Set<String> done) {
		String path = holder.id().getPath();
		if (!holder.id().getNamespace().equals("ultimateskyblock")
				|| !path.startsWith(PREFIX) || path.endsWith("/gate")
				|| holder.value().display().isEmpty()
				|| done.contains(holder.id().toString())) return false;

		int tier = Tracker.tier(holder);
		// A challenge in the next tier only qualifies when its reward marks it as a bridge; &&
		// binds tighter than ||.
		return tier <= open || tier == open + 1
				&& RewardService.reward(holder.id()).map(RewardService.Reward::bridge).orElse(false);
	}

	/** The book tier, or MAX_VALUE when the challenge has none. */
	static int tier(AdvancementHolder holder) {
		int tier = Progress.bookTier(holder.id().toString());
		// A challenge without a book tier sorts after all tiered ones and never matches an open
		// tier.
		return tier > 0 ? tier : Integer.MAX_VALUE;
	}

	/** The team's own count, or the route lead's supplied count when that is closer to done. */
	public static long[] progress(MinecraftServer server, TeamState team, AdvancementHolder holder) {
		long[] own = Tracker.counted(team, holder);
		Leads.Lead lead = Tracker.routeLead(server, team, holder);
		return lead == null ? own : Tracker.closer(own,
				Tracker.viaLead(LeadState.get(server).supplied(lead.rung()), lead.costBasis()));
	}

	/** The lead that brings this challenge closest to done, used by both the bar and the HUD text. */
	public static Leads.@Nullable Lead routeLead(MinecraftServer server, TeamState team, AdvancementHolder holder) {
		if (!SkyblockConfig.get().leadsEnabled) return null;

		Leads.Lead best = null;
		long[] bestProgress = Tracker.counted(team, holder);
		for (Leads.Lead candidate : Leads.forChallenge(holder.id().toString())) {
			long[] p = Tracker.viaLead(LeadState.get(server).supplied(candidate.rung()), candidate.costBasis());
			// Identity check: closer() returns via only when it is strictly ahead, so ties keep
			// the earlier best, and a lead must beat the team's own count.
			if (p[1] > 0 && Tracker.closer(bestProgress, p) == p) {
				best = candidate;
				bestProgress = p;
			}
		}
		return best;
	}

	/** Readiness needs still missing for this challenge's fight; empty when it has none. */
	public static List<Readiness.Need> lacking(MinecraftServer server, AdvancementHolder holder) {
		Readiness.Fight fight = Readiness.fightOf(holder.id().toString());
		return fight == null ? List.of() : Readiness.missing(server, fight);
	}

	/** Supplied count capped at the cost basis; zero when there is no cost basis. */
	static long[] viaLead(int supplied, int costBasis) {
		if (costBasis <= 0) return new long[]{0, 0};
		long paid = Math.min(supplied, costBasis);
		return new long[] { paid, costBasis };
	}

	static long[] closer(long[] own, long[] via) {
		// A side without a need (need <= 0) never wins; when both lack one, own is returned.
		if (via[1] <= 0) return own;
		if (own[1] <= 0) return via;
		return via[0] / (double) via[1] > own[0] / (double) own[1] ? via : own;
	}

	private static long[] counted(TeamState team, AdvancementHolder holder) {
		for (Criterion<?> criterion : holder.value().criteria().values()) {
			// Only the first named-count criterion is used. TEAM_DISTINCT counts distinct entries;
			// other triggers read the plain counter. have is capped at min.
			if (criterion.triggerInstance() instanceof SkyTriggers.NamedCountTrigger.Instance count) {
				long have = criterion.trigger() == SkyTriggers.TEAM_DISTINCT
						? team.distinct(count.name()).size() : team.counter(count.name());
				return new long[]{ Math.min(have, count.min()), count.min() };
			}
		}
		return new long[]{0, 0};
	}
}
