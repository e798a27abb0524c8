package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.home.HomeWaymarks;
import no.garnera.ultimateskyblock.progress.IslandProjects;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.trader.VisLook;
import no.garnera.ultimateskyblock.trader.VisPerf;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The hall: its rooms, their bundles, the open and finish gates, and the periodic sweep that moves them.
 */
public final class Hall {

	// rooms that answer from an older island project: room id -> project id
	private static final Map<String, String> LEGACY = Map.of("landing", "harbour", "workroom", "working", "hearth",
			"homecoming");
	/**
	 * The sweep fires on ticks 3, 103, 203 and so on.
	 */
	private static final int SWEEP_TICKS = 100;
	private static final int SWEEP_PHASE = 3;
	/**
	 * Set while a server runs and cleared on stop; hallMarker answers empty when it is null.
	 */
	private static MinecraftServer live;

	// how close to the hearth a player must be to hear a room open
	private static final int OPEN_REACH = 96;

	private Hall() {
	}

	/**
	 * The hall's waymark, once the tide room is restored and the hall is placed.
	 */
	public static Optional<GlobalPos> hallMarker() {
		if (live == null || !restored(live, "tide")) {
			return Optional.empty();
		}
		HallStateData data = HallState.peek(live).data();
		return data.placed() ? Optional.of(GlobalPos.of(live.overworld().dimension(), HallLayout.waymark(data)))
				: Optional.empty();
	}

	/**
	 * Is this player standing at the placed hearth? False before the hall is placed.
	 */
	public static boolean atHearth(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		HallStateData data = HallState.peek(server).data();
		if (!data.placed() || !player.level().dimension().equals(server.overworld().dimension())) {
			return false;
		}
		// Measured from the hearth room's ledger, strictly under 8 blocks.
		return player.blockPosition().closerThan(HallLayout.ledger(data, HallCatalog.room("hearth")), 8);
	}

	/**
	 * Within the given radius of the placed hearth.
	 */
	public static boolean near(ServerPlayer player, double blocks) {
		MinecraftServer server = player.level().getServer();
		HallStateData data = HallState.peek(server).data();
		if (!data.placed() || !player.level().dimension().equals(server.overworld().dimension())) {
			return false;
		}
		return player.blockPosition().closerThan(HallLayout.ledger(data, HallCatalog.room("hearth")), blocks);
	}

	public static void register() {
		// Registered before the start-up listener below.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> live = server);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> live = null);
		HomeWaymarks.hallHearth(Hall::hallMarker);
		HallRepair.register();
		Capstone.register();
		Upgrades.step(HallReplace.STEP, "vis", 100, HallReplace::step);
		HallReplace.register();
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			if (SkyblockState.isSkyblock(server)) {
				// Migration only marks paid rooms, so it runs before anything else reads paid.
				migrate(server);
				grandfatherCheck(server);
				HallRewards.announce(server);
				HallRepair.warm(server);
			}
		});
		HallCommands.register();
		HallRewards.registerWorld();
		KeptCells.register();
		HallFrames.register();
		HallBanners.register();
		MapTable.register();
		HallNotices.register();
		net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			// The callback fires once per hand, so only the main hand is handled; spectators and
			// client-side players pass.
			if (hand != net.minecraft.world.InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp)
					|| player.isSpectator()) {
				return net.minecraft.world.InteractionResult.PASS;
			}
			BlockPos tapped = hit.getBlockPos();
			MinecraftServer server = sp.level().getServer();
			if (MoonBell.at(server).filter(tapped::equals).isPresent()) {
				// PASS lets the normal block use go on after the bell.
				MoonBell.use(sp, tapped);
				return net.minecraft.world.InteractionResult.PASS;
			}
			// the map table consumes the click only when it handled it
			return MapTable.at(server).filter(tapped::equals).isPresent() && MapTable.use(sp, tapped)
					? net.minecraft.world.InteractionResult.SUCCESS : net.minecraft.world.InteractionResult.PASS;
		});
		VisLook.register();
		// sweep every SWEEP_TICKS ticks at SWEEP_PHASE, and only once the hall exists
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (server.getTickCount() % SWEEP_TICKS != SWEEP_PHASE || !SkyblockState.isSkyblock(server)
					|| !SkyblockConfig.get().hallEnabled || !placed(server)) {
				return;
			}
			Features.guard("hall", () -> VisPerf.timed("hall.tick", () -> {
				sweep(server);
				refreshLedgers(server);
				Capstone.tick(server);
			}));
		});
	}

	// ———————————————————————————————————————————————————————— progress ———

	/**
	 * Has this room been restored? Legacy rooms answer from the island project they came from.
	 */
	public static boolean restored(MinecraftServer server, String room) {
		var legacy = LEGACY.get(room);
		// A legacy room ignores the hall's own restored list entirely.
		return legacy != null ? IslandProjects.done(server, legacy) : HallState.peek(server).data().restored().contains(room);
	}

	/** Whether the hall itself has restored this room, ignoring legacy projects. */
	public static boolean mended(MinecraftServer server, String room) {
		return HallState.peek(server).data().restored().contains(room);
	}

	/**
	 * How many of the catalogue's rooms count as restored.
	 */
	public static int restoredCount(MinecraftServer server) {
		int n = 0;
		for (String id : HallCatalog.ROOM_IDS) {
			if (restored(server, id)) {
				n++;
			}
		}
		return n;
	}

	// rooms finished and waiting for the next rebuild
	public static boolean pending(MinecraftServer server, String room) {
		return HallState.peek(server).data().pending().contains(room);
	}

	/**
	 * A room's active bundles: the drawn set when the run carries the hall look, the catalogue's otherwise.
	 */
	public static List<String> activeBundles(MinecraftServer server, HallData.Room room) {
		HallRun run = HallState.peek(server).data().run();
		// Only the LOOK_41 look supplies a drawn set; otherwise null leaves the catalogue's choice
		// to BundleSetRules.
		List<String> drawn = run.look() == HallRun.LOOK_41 ? run.sets().get(room.id()) : null;
		return BundleSetRules.active(room, drawn, HallKeys.bundlesEnabled(), HallCatalog.notClassic());
	}

	// ————————————————————————————————————————————————————————— project ———

	/**
	 * Whether a room can be worked on. The hearth opens when restored or when the capstone is ready.
	 */
	public static boolean open(MinecraftServer server, HallData.Room room) {
		if (room.id().equals("hearth")) {
			return restored(server, "hearth") || capstoneReady(server);
		}
		boolean any = activeBundles(server, room).stream().anyMatch(b -> bundleDone(server, b));
		int ceiling = TeamState.get(server).openTier();
		return HallOpenRules.open(ceiling, room.tier(), any, restored(server, "landing"),
				room.id().equals("workroom"));
	}

	/**
	 * Record the first time a room opens and, when a bundle opened it, tell the opener and players near the hall.
	 */
	public static void noteOpen(MinecraftServer server, HallData.Room room, ServerPlayer waker) {
		HallStateData view = HallState.peek(server).data();
		// Nothing is recorded while the state is newer.
		if (view.newer()) {
			return;
		}
		// The opened map keeps the first reason only, so each room is announced once.
		if (view.run().opened().containsKey(room.id()) || !open(server, room)) {
			return;
		}
		// whether the team tier or a finished bundle opened the room
		String how = room.id().equals("hearth") || TeamState.get(server).openTier() >= room.tier() ? "tier" : "bundle";
		HallState.get(server).update(d -> d.withRun(r -> {
			Map<String, String> m = new HashMap<>(r.opened());
			m.put(room.id(), how);
			return r.withOpened(m);
		}));
		Telemetry.note(server, "hall_room_open", room.id() + ":" + how, null);
		if (how.equals("bundle")) {
			net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component
					.translatable("hall.ultimateskyblock.open", net.minecraft.network.chat.Component.translatable(
							"hall.ultimateskyblock.room." + room.id()));
			for (ServerPlayer remote : server.getPlayerList().getPlayers()) {
				// The waker always hears it. Others must be in the overworld within 96 blocks
				// (9,216 squared) of the hearth. From the sweep the waker is null, so only nearby
				// players hear it.
				if (remote != waker && (remote.level() != server.overworld()
						|| !(remote.blockPosition().distSqr(HallLayout.hearth(view)) <= OPEN_REACH * OPEN_REACH))) {
					continue;
				}
				Overlay.sendQueued(remote, line);
				no.garnera.ultimateskyblock.place.Signals.emitTo(remote, remote.blockPosition(),
						no.garnera.ultimateskyblock.place.Signals.Tier.NOTABLE,
						no.garnera.ultimateskyblock.place.Signals.cue("hall.open"));
			}
		}
	}

	/**
	 * The next step to suggest: a pending room first, then the open room with the fewest bundles left, then the
	 * hearth. Null when the hall is off or not placed.
	 */
	public static net.minecraft.network.chat.Component nudge(MinecraftServer server) {
		if (!SkyblockConfig.get().hallEnabled || !placed(server)) {
			return null;
		}
		for (String id : HallCatalog.ROOM_IDS) {
			if (pending(server, id) && !restored(server, id)) {
				return net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.next.pending",
						net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.room." + id));
			}
		}
		HallData.Room best = null;
		int bestLeft = 0;
		for (HallData.Room room : HallCatalog.rooms()) {
			// Rooms that need no bundles never become the suggestion.
			if (room.need() == 0 || restored(server, room.id()) || !open(server, room)) {
				continue;
			}
			int left = Math.max(0, room.need() - (int) activeBundles(server, room).stream()
					.filter(b -> bundleDone(server, b)).count());
			// Only strictly fewer replaces the best, so ties keep the room that comes first in the
			// catalogue.
			if (left > 0 && (best == null || left < bestLeft)) {
				best = room;
				bestLeft = left;
			}
		}
		if (best != null) {
			net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component
					.translatable("hall.ultimateskyblock.room." + best.id());
			return bestLeft == 1
					? net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.next.one", name)
					: net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.next.many", name, bestLeft);
		}
		return !restored(server, "hearth") && open(server, HallCatalog.room("hearth"))
				? net.minecraft.network.chat.Component.translatable("hall.ultimateskyblock.next.hearth") : null;
	}

	/**
	 * Whether a bundle is done. Unit bundles of the landing and workroom answer from the legacy project.
	 */
	public static boolean bundleDone(MinecraftServer server, String bundle) {
		HallStateData view = HallState.peek(server).data();
		HallData.Bundle b = HallCatalog.bundle(bundle);
		// Unit bundles of these two rooms ignore the hall's counts.
		if (b.unit() && (b.room().equals("landing") || b.room().equals("workroom"))) {
			return IslandProjects.done(server, legacyKey(b));
		}
		return HallRules.bundleDone(b, view.countsOf(bundle), view.bests());
	}

	static String legacyKey(HallData.Bundle b) {
		// Workroom "creatures" maps to "working/creature", another workroom id maps to "working/"
		// plus that id, and other rooms keep the bare id.
		return b.room().equals("workroom") ? "working/" + (b.id().equals("creatures") ? "creature" : b.id()) : b.id();
	}

	// ————————————————————————————————————————————————— reputation gate ———

	/**
	 * If an open room's bundles are done, stage it for the next rebuild.
	 */
	public static void finishIfDone(MinecraftServer server, HallData.Room room) {
		if (restored(server, room.id()) || pending(server, room.id()) || !open(server, room)) {
			return;
		}
		List<String> done = new ArrayList<>();
		for (String bundle : activeBundles(server, room)) {
			if (bundleDone(server, bundle)) {
				done.add(bundle);
			}
		}
		if (!HallRules.roomDone(room, activeBundles(server, room), Set.copyOf(done))) {
			return;
		}
		finishRoom(server, room.id());
	}

	/**
	 * Mark a room pending and pay its reputation, once per room.
	 */
	public static void finishRoom(MinecraftServer server, String room) {
		HallStateData view = HallState.peek(server).data();
		// These checks make pending free of duplicates; the update below adds without checking.
		if (view.newer() || view.pending().contains(room) || view.restored().contains(room)) {
			return;
		}
		HallData.Room def = HallCatalog.room(room);
		// reputation is paid only the first time a room finishes
		if (!view.paid().contains(room)) {
			Reputation.earn(server, SkyblockConfig.get().hallRoomReputation[def.reputation()], Reputation.Source.HALL, null);
		}
		HallState.get(server).update(d -> {
			List<String> pending = new ArrayList<>(d.pending());
			pending.add(room);
			List<String> paid = new ArrayList<>(d.paid());
			if (!paid.contains(room)) {
				paid.add(room);
			}
			return d.withPending(pending).withPaid(paid);
		});
		Telemetry.note(server, "hall_room_done", room, null);
	}

	// ———————————————————————————————————————————— grandfather + migration ———

	/**
	 * A legacy room's project completed: pay its reputation once and mark it pending for the rebuild.
	 */
	public static void legacyRestored(MinecraftServer server, String room) {
		HallStateData view = HallState.peek(server).data();
		if (view.newer()) {
			return;
		}
		// Pays once, yet telemetry and markPending run on every call.
		if (!view.paid().contains(room)) {
			Reputation.earn(server, SkyblockConfig.get().hallRoomReputation[HallCatalog.room(room).reputation()],
					Reputation.Source.HALL, null);
			HallState.get(server).update(d -> {
				List<String> paid = new ArrayList<>(d.paid());
				paid.add(room);
				return d.withPaid(paid);
			});
		}
		Telemetry.note(server, "hall_room_done", room, null);
		HallRepair.markPending(server, room);
	}

	/**
	 * Whether the capstone is ready: the homecoming check alone when the hall is off, unplaced or newer,
	 * otherwise the hall's own rule.
	 */
	public static boolean capstoneReady(MinecraftServer server) {
		boolean fourZero = IslandProjects.homecomingReady(TeamState.get(server));
		HallStateData view = HallState.peek(server).data();
		// A hall that is off, unplaced or newer falls back to the homecoming check.
		if (!SkyblockConfig.get().hallEnabled || !view.placed() || view.newer()) {
			return fourZero;
		}
		return HallOpenRules.capstoneReady(Set.copyOf(view.restored()), view.run().grandfathered(), fourZero);
	}

	/**
	 * Once per world: grandfather islands that were homecoming-ready before the hall's rooms could get them there.
	 */
	public static void grandfatherCheck(MinecraftServer server) {
		HallStateData view = HallState.peek(server).data();
		// Runs once per world: the flag is written below even when the island is not
		// grandfathered.
		if (view.newer() || "yes".equals(view.claimedOf("capstone").get("checked"))) {
			return;
		}
		// Grandfathered only if homecoming was ready, its project is not done, and the restored
		// rooms do not already satisfy the capstone.
		boolean grandfather = IslandProjects.homecomingReady(TeamState.get(server))
				&& !IslandProjects.done(server, "homecoming")
				&& !HallOpenRules.capstoneReady(Set.copyOf(view.restored()));
		HallState.get(server).update(d -> d.withClaimed("capstone", "checked", "yes")
				.withRun(r -> r.withGrandfathered(grandfather)));
	}

	/**
	 * Mark legacy rooms whose project is already done as paid, so their reputation is not paid again.
	 */
	public static void migrate(MinecraftServer server) {
		List<String> missing = new ArrayList<>();
		// Map.of has no fixed iteration order, so the order rooms are added to paid may vary
		// between runs.
		for (Map.Entry<String, String> e : LEGACY.entrySet()) {
			if (IslandProjects.done(server, e.getValue())) {
				missing.add(e.getKey());
			}
		}
		// Skips the write when every finished legacy room is already paid.
		if (missing.isEmpty() || HallState.peek(server).data().paid().containsAll(missing)) {
			return;
		}
		HallState.get(server).update(d -> {
			List<String> m = new ArrayList<>(d.paid());
			for (String room : missing) {
				if (!m.contains(room)) {
					m.add(room);
				}
			}
			return d.withPaid(m);
		});
	}

	// ————————————————————————————————————————————————————————— sweep ———

	/**
	 * Hand out gifts, fill islet slots, note newly open rooms, finish completed ones, then settle rewards and lamps.
	 */
	public static void sweep(MinecraftServer server) {
		if (!SkyblockConfig.get().hallEnabled) {
			return;
		}
		BundleGifts.giveDone(server);
		IsletSlots.fill(server);
		for (HallData.Room room : HallCatalog.rooms()) {
			// Runs for every room, legacy ones included, before any finishing.
			noteOpen(server, room, null);
			// legacy rooms finish through their island project instead
			if (room.need() > 0 && !LEGACY.containsKey(room.id())) {
				finishIfDone(server, room);
			}
		}
		HallRewards.settle(server);
		HallLamp.sweep(server);
	}

	/**
	 * Set each loaded ledger block's fill to the room's progress, writing only when it changed.
	 */
	public static void refreshLedgers(MinecraftServer server) {
		// Runs after sweep on the same tick.
		HallStateData data = HallState.peek(server).data();
		ServerLevel level = server.overworld();
		// An unloaded or unplaced hall is left alone.
		if (!data.placed() || level == null) {
			return;
		}
		for (HallData.Room room : HallCatalog.rooms()) {
			BlockPos at = HallLayout.ledger(data, room);
			// Unloaded ledgers are skipped so the refresh never loads chunks.
			if (!level.isLoaded(at)) {
				continue;
			}
			BlockState state = level.getBlockState(at);
			if (!(state.getBlock() instanceof HallLedgerBlock)) {
				continue;
			}
			int done = (int) activeBundles(server, room).stream().filter(b -> bundleDone(server, b)).count();
			// Need 3 with 2 done gives 4 × 2 / 3 = 2. Overshoot is capped at 4, and a restored
			// room is always 4.
			int fill = restored(server, room.id()) ? 4 : (room.need() == 0 ? 0 : Math.min(4, 4 * done / room.need()));
			// Writing only on change avoids a block update every sweep.
			if (state.getValue(HallLedgerBlock.FILL) != fill) {
				level.setBlockAndUpdate(at, state.setValue(HallLedgerBlock.FILL, fill));
			}
		}
	}

	public static boolean placed(MinecraftServer server) {
		return HallState.peek(server).data().placed();
	}
}
