/*
 * Runs the server side of the turn: a proposal checked against TurnRules, a crew vote held in
 * TurnState, the handout when the turn begins, then timed opening of islet rings and detection of
 * visits to them. The registered tick handler calls tickAt every 20 server ticks and also calls
 * visits every 100. Both read and write the persisted TurnState. TurnRitual must call remember
 * before propose, because propose checks that stored vessel again. agree and decline act only on
 * the vote whose token matches. The static HOLDS and VESSELS maps are shared with TurnRitual and
 * live only in memory.
 */
package no.garnera.ultimateskyblock.turn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.lore.FarIslets;
import no.garnera.ultimateskyblock.progress.BeaconLevels;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.raid.Raids;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Drives the turn: the vote that begins it, the rings of far islets that open after it, and the visits
 * to them. The rules themselves live in {@link TurnRules}. */
public final class Turn {
	/** Telemetry event names recorded by the turn. */
	public static final List<String> EVENTS = List.of(
		"turn_voted", "turn_begun", "turn_ring", "turn_sculk");

	/**
	 * Advancement id looked up among the team's distinct advancements; without it a proposal is
	 * refused with NO_DRAGON.
	 */
	private static final String DRAGON = "ultimateskyblock:challenges/t5/dragon_slayer";

	/** Hold progress per player, kept in memory only. */
	private static final Map<UUID, HoldMeter> HOLDS = new HashMap<>();
	/** The vessel each player last finished holding, checked again when they propose. */
	private static final Map<UUID, BlockPos> VESSELS = new HashMap<>();

	private Turn() {
	}

	/**
	 * Hooks up the ritual and the sculk handlers, then one tick handler for the whole turn.
	 */
	public static void register() {
		TurnRitual.register();
		TurnSculk.register();
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Only one tick in 20 does any work, and none at all outside a Skyblock world, with
			// the config switch off, or with the feature flag off.
			if (server.getTickCount() % 20 != 0 || !on(server) || !Features.flag("turn")) {
				return;
			}
			Features.guard("turn", () -> {
				try (Perf.Timer ignored = Perf.time("turn.tick")) {
					// Passes overworld game time, not the server tick count, so vote expiry and
					// ring timing follow the world clock.
					Turn.tickAt(server, server.overworld().getGameTime());
					// 100 is a multiple of 20, so visit checks run on every fifth working pass.
					if (server.getTickCount() % 100 == 0) {
						Turn.visits(server);
					}
				}
			});
		});
	}

	/**
	 * Both the config switch and a Skyblock world are required; most public entry points below
	 * return early when this is false.
	 */
	private static boolean on(MinecraftServer server) {
		return SkyblockConfig.get().turnEnabled && SkyblockState.isSkyblock(server);
	}

	/** Whether the turn is enabled and has begun in this Skyblock world. */
	public static boolean begun(MinecraftServer server) {
		return on(server) && TurnState.get(server).begun();
	}

	/**
	 * Hands out the live map so TurnRitual can update and clear hold progress in place.
	 */
	static java.util.Map<UUID, HoldMeter> holds() {
		return HOLDS;
	}

	/** Remembers the vessel a player finished holding. */
	public static void remember(ServerPlayer player, BlockPos vessel) {
		// Stores an immutable copy so a mutable position passed in cannot change the remembered
		// vessel later.
		VESSELS.put(player.getUUID(), vessel.immutable());
	}

	/**
	 * A dragon egg always counts as a vessel; a beacon counts only when its block entity reports
	 * more than zero levels. A missing block entity fails the instanceof test.
	 */
	static boolean isVessel(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (state.is(Blocks.DRAGON_EGG)) {
			return true;
		}
		return state.is(Blocks.BEACON)
			&& level.getBlockEntity(pos) instanceof BeaconLevels beacon
			&& beacon.ultimateskyblock$levels() > 0;
	}

	/**
	 * Gathers the inputs for TurnRules.check, which returns the first failing condition in the
	 * order OFF, BEGUN, NO_DRAGON, NO_VESSEL, QUIET_HOUR. A null vessel, for a player who never
	 * finished holding, or a missing island both give NO_VESSEL unless an earlier check already
	 * failed.
	 */
	public static TurnRules.Refusal refusal(MinecraftServer server, @Nullable BlockPos vessel) {
		SkyblockConfig cfg = SkyblockConfig.get();
		if (!on(server)) {
			return TurnRules.Refusal.OFF;
		}
		BlockPos island = SkyblockState.get(server).island();
		// The vessel must lie strictly within turnVesselRadiusBlocks of the island and must still
		// be a vessel when this runs, so an egg moved after the hold no longer counts.
		boolean near = vessel != null
			&& island != null
			&& vessel.closerThan(island, cfg.turnVesselRadiusBlocks)
			&& isVessel(server.overworld(), vessel);
		boolean dragon = TeamState.get(server).distinct("advancements").contains(DRAGON);
		return TurnRules.check(
			cfg.turnEnabled,
			TurnState.get(server).begun(),
			dragon,
			near,
			Raids.active(server),
			RedMoon.active(server));
	}

	/**
	 * Spectators and ghosts are left out; only these players vote, get gifts and can count as
	 * visitors.
	 */
	private static List<ServerPlayer> living(MinecraftServer server) {
		return server.getPlayerList().getPlayers().stream()
			.filter(player -> !player.isSpectator() && !Ghosts.isGhost(player))
			.toList();
	}

	/**
	 * Sends to every online player, spectators and ghosts included.
	 */
	static void tell(MinecraftServer server, Component line) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Overlay.sendQueued(player, line);
		}
	}

	/** Begins the turn at once for a lone player, otherwise opens a vote; every check is made again here. */
	public static void propose(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (!on(server)) {
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.refused.off"));
			return;
		}
		BlockPos vessel = VESSELS.get(player.getUUID());
		TurnRules.Refusal refusal = refusal(server, vessel);
		if (refusal != TurnRules.Refusal.NONE) {
			// The message key comes from the refusal's name, for example NO_DRAGON gives
			// "turn.ultimateskyblock.refused.no_dragon".
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.refused."
				+ refusal.name().toLowerCase(java.util.Locale.ROOT)));
			return;
		}
		List<ServerPlayer> crew = living(server);
		Telemetry.note(server, "turn_voted", "yes", player);
		// Zero also begins at once, as when the proposer is a ghost or spectator and so not in the
		// crew.
		if (crew.size() <= 1) {
			begin(server);
			return;
		}
		// A random non-negative value in hex; agree and decline compare it, so clicks on an older
		// vote's page are rejected.
		String token = Long.toHexString(server.overworld().getRandom().nextLong() & Long.MAX_VALUE);
		// The proposer is recorded as the first to agree. The vote expires turnVoteTicks of game
		// time from now.
		TurnState.Vote vote = new TurnState.Vote(
			token,
			player.getUUID().toString(),
			java.util.List.of(player.getUUID().toString()),
			server.overworld().getGameTime() + SkyblockConfig.get().turnVoteTicks);
		// Replaces any earlier vote, whose token then stops matching.
		TurnState.get(server).setVote(vote);
		tell(server, Component.translatable("turn.ultimateskyblock.proposed", player.getDisplayName()));
		for (ServerPlayer other : crew) {
			if (other != player) {
				ask(other, token);
			}
		}
	}

	/**
	 * Both buttons run the agree or decline command with this vote's token. The page uses the same
	 * "crew_decision" id as TurnRitual's page.
	 */
	private static void ask(ServerPlayer player, String token) {
		PageButton agree = Pages.half(
			Component.translatable("turn.ultimateskyblock.agree_button"),
			null,
			"skyblock turn agree " + token);
		PageButton decline = Pages.half(
			Component.translatable("turn.ultimateskyblock.decline_button"),
			null,
			"skyblock turn decline " + token);
		Pages.choose(
			player,
			"crew_decision",
			Component.translatable("turn.ultimateskyblock.agree_title"),
			List.of(new no.garnera.ultimateskyblock.ui.page.PageBlock.Text(
				Component.translatable("turn.ultimateskyblock.page_body"), 300)),
			List.of(agree, decline),
			2,
			null);
	}

	/**
	 * Returns 1 when the agreement is accepted and 0 when refused; the value is the command
	 * result.
	 */
	public static int agree(ServerPlayer player, String token) {
		MinecraftServer server = player.level().getServer();
		if (!on(server)) {
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.refused.off"));
			return 0;
		}
		TurnState state = TurnState.get(server);
		TurnState.Vote vote = state.vote();
		// Stale when there is no vote, the token differs, game time is past the expiry, or the
		// turn has already begun.
		if (vote == null || !vote.token().equals(token) || server.overworld().getGameTime() > vote.expires() || state.begun()) {
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.stale"));
			return 0;
		}
		vote = vote.withAgreed(player.getUUID());
		state.setVote(vote);
		java.util.Set<UUID> living = living(server).stream()
			.map(net.minecraft.world.entity.Entity::getUUID)
			.collect(java.util.stream.Collectors.toSet());
		// Completeness is judged against the living players at this moment, not those present when
		// the vote opened.
		if (vote.complete(living)) {
			// The quiet-hour rule is checked again when the vote completes. The vote is dropped,
			// so the crew must propose again.
			if (Raids.active(server) || RedMoon.active(server)) {
				state.setVote(null);
				tell(server, Component.translatable("turn.ultimateskyblock.refused.quiet_hour"));
				return 0;
			} else {
				begin(server);
			}
		} else {
			tell(server, Component.translatable("turn.ultimateskyblock.agreed", player.getDisplayName()));
		}
		return 1;
	}

	/**
	 * Any single decline cancels the whole vote. Unlike agree, only the token is compared here,
	 * not expiry or whether the turn has begun.
	 */
	public static int decline(ServerPlayer player, String token) {
		MinecraftServer server = player.level().getServer();
		if (!on(server)) {
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.refused.off"));
			return 0;
		}
		TurnState state = TurnState.get(server);
		if (state.vote() == null || !state.vote().token().equals(token)) {
			Overlay.sendQueued(player, Component.translatable("turn.ultimateskyblock.stale"));
			return 0;
		}
		state.setVote(null);
		Telemetry.note(server, "turn_voted", "no", player);
		tell(server, Component.translatable("turn.ultimateskyblock.declined", player.getDisplayName()));
		return 1;
	}

	/** Begins the turn: every living player gets lanterns and the book of wards, and the island is signalled. */
	public static void begin(MinecraftServer server) {
		SkyblockConfig cfg = SkyblockConfig.get();
		TurnState state = TurnState.get(server);
		// The game time stored here is the at value that tickAt later uses for the grace period
		// before the first ring.
		state.begin(server.overworld().getGameTime());
		for (ServerPlayer player : living(server)) {
			Handout.give(player, new ItemStack(
				net.minecraft.world.item.Items.COPPER_LANTERN.weathering().pick(net.minecraft.world.level.block.WeatheringCopper.WeatherState.UNAFFECTED),
				cfg.turnGiftLanterns));
			Handout.give(player, wardsBook());
		}
		net.minecraft.core.BlockPos island = SkyblockState.get(server).island();
		no.garnera.ultimateskyblock.place.Signals.emit(
			server.overworld(),
			island,
			no.garnera.ultimateskyblock.place.Signals.Tier.MILESTONE,
			no.garnera.ultimateskyblock.place.Signals.cue("turn.begin"));
		Threat.peak(server, "turn");
		// Telemetry records the number of living players as text.
		Telemetry.note(server, "turn_begun", String.valueOf(living(server).size()), null);
		tell(server, Component.translatable("turn.ultimateskyblock.begun"));
	}

	/**
	 * Builds a written book whose two pages are translatable keys, so each client shows them in
	 * its own language.
	 */
	static ItemStack wardsBook() {
		ItemStack book = new ItemStack(no.garnera.ultimateskyblock.content.ModItems.WARDS_BOOK);
		java.util.List<net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component>> pages = java.util.List.of(
			net.minecraft.server.network.Filterable.passThrough(
				net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.book.page1")),
			net.minecraft.server.network.Filterable.passThrough(
				net.minecraft.network.chat.Component.translatable("turn.ultimateskyblock.book.page2")));
		book.set(
			net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
			new net.minecraft.world.item.component.WrittenBookContent(
				net.minecraft.server.network.Filterable.passThrough("On Wards"),
				"Marrow",
				0,
				pages,
				true));
		return book;
	}

	/** Drops an expired vote and opens the next ring of islets once {@link TurnRules#stageDue} says it is due. */
	public static void tickAt(MinecraftServer server, long now) {
		TurnState state = TurnState.get(server);
		TurnState.Vote vote = state.vote();
		// An expired vote is cleared even before the turn has begun.
		if (vote != null && now > vote.expires()) {
			state.setVote(null);
		}
		if (!state.begun()) {
			return;
		}
		SkyblockConfig cfg = SkyblockConfig.get();
		// At stage 0 there is no previous ring, so lastVisited is false.
		boolean lastVisited = state.stage() > 0 && state.visited(state.stage());
		int elites = state.ringElites(state.stage());
		// For example, with at = 5000 and 2 grace days, firstDawn rounds 53000 up to the next
		// 24000 boundary, 72000, so ring 1 opens on the first pass where now is at least 72000.
		// Later rings need the previous ring visited and either the gap passed or, when
		// elitesNeeded > 0, enough elites slain.
		if (!TurnRules.stageDue(
			state.stage(), cfg.turnRingsCount, now, state.at(), state.lastRingAt(),
			lastVisited, cfg.turnGraceDays, cfg.turnRingGapDays,
			elites, cfg.turnRingElitesCount)) {
			return;
		}
		// Takes the same arguments as stageDue; the result only tags the telemetry entry.
		boolean early = TurnRules.openedEarly(
			state.stage(), cfg.turnRingsCount, now, state.at(), state.lastRingAt(),
			lastVisited, cfg.turnGraceDays, cfg.turnRingGapDays,
			elites, cfg.turnRingElitesCount);
		int ring = state.stage() + 1;
		ServerLevel level = server.overworld();
		BlockPos island = SkyblockState.get(server).island();
		// Centres are stored packed as longs and used later by visits, nearIslet and eliteSlain.
		List<BlockPos> placed = FarIslets.place(level, island, ring, level.getRandom());
		List<Long> centres = new ArrayList<>();
		placed.forEach(pos -> centres.add(pos.asLong()));
		state.addRing(new TurnState.Ring(ring, now, centres));
		for (BlockPos pos : placed) {
			no.garnera.ultimateskyblock.place.Signals.emit(level, pos,
				no.garnera.ultimateskyblock.place.Signals.Tier.NOTABLE,
				no.garnera.ultimateskyblock.place.Signals.cue("turn.islet"));
		}
		// The telemetry value is "2:early" for ring 2 opened early, otherwise "2".
		Telemetry.note(server, "turn_ring",
			early ? ring + ":early" : String.valueOf(ring), null);
		tell(server, Component.translatable("turn.ultimateskyblock.ring", ring));
	}

	/** Marks a ring visited once a living player in the overworld stands near one of its islets. */
	private static void visits(MinecraftServer server) {
		TurnState state = TurnState.get(server);
		if (!state.begun()) {
			return;
		}
		for (TurnState.Ring ring : state.rings()) {
			if (state.visited(ring.id())) {
				continue;
			}
			for (ServerPlayer player : living(server)) {
				for (long packed : ring.centres()) {
					BlockPos c = BlockPos.of(packed);
					if (player.level() == server.overworld()
						&& Math.abs(player.getX() - c.getX()) < 12
						&& Math.abs(player.getZ() - c.getZ()) < 12
						&& Math.abs(player.getY() - c.getY()) < 24) {
						state.visit(ring.id());
					}
				}
			}
		}
	}

	/** The affix count for a mob of this kind, raised after the turn has begun by the team's best Bestiary rank. */
	public static int affixCount(MinecraftServer server, String kind, int base) {
		SkyblockConfig cfg = SkyblockConfig.get();
		if (!on(server)) {
			return base;
		}
		TurnState state = TurnState.get(server);
		if (!state.begun()) {
			return base;
		}
		int rank = 0;
		for (String member : TeamState.get(server).members()) {
			rank = Math.max(rank, Bestiary.rank(server, UUID.fromString(member), kind));
		}
		return TurnRules.affixCount(state.stage(), base, cfg.turnAffixBonus, rank, cfg.turnAffixMinRank);
	}

	/** Counts an elite slain at an islet toward that islet's ring. */
	public static void eliteSlain(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
		MinecraftServer server = level.getServer();
		if (!on(server)) {
			return;
		}
		TurnState state = TurnState.get(server);
		if (!state.begun()) {
			return;
		}
		FarIslets.isletAt(level, pos).ifPresent(site -> {
			if (site.ring() >= 1) {
				state.addRingElite(site.ring());
			}
		});
	}

	/** Whether pos lies within radius blocks, measured horizontally, of any islet centre. */
	public static boolean nearIslet(net.minecraft.server.level.ServerLevel level, BlockPos pos, int radius) {
		if (!on(level.getServer())) {
			return false;
		}
		TurnState state = TurnState.get(level.getServer());
		if (!state.begun()) {
			return false;
		}
		for (long packed : state.centres()) {
			BlockPos c = BlockPos.of(packed);
			if ((long) (c.getX() - pos.getX()) * (c.getX() - pos.getX())
				+ (long) (c.getZ() - pos.getZ()) * (c.getZ() - pos.getZ()) <= (long) radius * radius) {
				return true;
			}
		}
		return false;
	}
}
