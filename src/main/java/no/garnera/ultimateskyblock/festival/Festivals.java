package no.garnera.ultimateskyblock.festival;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallLayout;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.hall.HallStateData;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.HitchingPost;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.Regard;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.VisPerf;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.NotTried;
import no.garnera.ultimateskyblock.ui.OnboardingFacts;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.PostObjects;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Fair Day and Lantern Night.
 *
 * Fair Day reads the prize shelves; Lantern Night counts the kinds of
 * light set around the hall. Each is announced once a day, scored once a
 * day on a per-day mark, and its heavy work runs through the work queue
 * rather than on the tick.
 *
 * Everything is off until the skyblock is up, festivals and the hall are
 * enabled, and the hall is placed.
 */
public final class Festivals {
	/**
	 * Day marks are stored as day plus one, so the missing default of 0 means no day has been
	 * marked yet.
	 */
	private static final String ANNOUNCED = "announced_day";
	private static final String FAIR_DAY = "fair_day";
	private static final String LANTERN_DAY = "lantern_day";
	private static final String EVE_DAY = "eve_day";
	/** The day (plus one) whose first score rang the chime: one chime a day. */
	private static final String CHIME_DAY = "score_chime_day";
	/** The day (plus one) a positive score was last recorded. */
	private static final String SCORED_DAY = "score_day";
	/**
	 * Written only after the score's hints and chime have been sent.
	 * Recovery uses it to find a score whose news was lost.
	 */
	private static final String TOLD_DAY = "told_day";
	/** Set by recovery so players who join later still get the scored hint. */
	private static boolean hintsOwed;

	private Festivals() {
	}

	/** Who has heard today's news, so a player is not told twice in a day. */
	private static final Set<UUID> TOLD = new HashSet<>();
	/** One count at a time. */
	private static boolean lanternBusy;
	/** A Fair Day read in flight, so the read cannot repeat. */
	private static boolean fairBusy;

	/** Work-queue cost of one festival job. */
	static final int SCORE_JOB_MICROS = 2_000;
	/** Estimated cost of scanning one cell. */
	static final int CELL_NANOS = 100;

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Fabric ticks twenty times a second, so this runs the festival logic about once a
			// second.
			if (server.getTickCount() % 20 == 0) {
				Features.guard("festivals", () -> VisPerf.timed("festivals.tick",
						() -> tick(server)));
			}
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				join(handler.getPlayer(), server));
		/* Hints owed by recovery go to each joining player. */
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			if (hintsOwed) {
				Hints.deed(handler.getPlayer(), "festival_scored");
			}
		});
		/* Finish telling any score whose news was lost before the last stop. */
		ServerLifecycleEvents.SERVER_STARTED.register(server -> Features.guard("festivals",
				() -> recover(server)));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			TOLD.clear();
			hintsOwed = false;
			lanternBusy = false;
			fairBusy = false;
		});
	}

	private static boolean active(MinecraftServer server) {
		return SkyblockState.isSkyblock(server) && SkyblockConfig.get().festivalsEnabled
				&& SkyblockConfig.get().hallEnabled &&
				HallState.peek(server).data().placed();
	}

	public static boolean isFestivalDay(MinecraftServer server) {
		return kind(server) != FestivalCalendar.Kind.NONE;
	}

	public static FestivalCalendar.Kind kind(MinecraftServer server) {
		return active(server) ? FestivalCalendar.kind(server.overworld().getOverworldClockTime())
				: FestivalCalendar.Kind.NONE;
	}

	/* The festival due tomorrow, if the eve notice is on. */
	public static FestivalCalendar.Kind eve(MinecraftServer server) {
		return active(server) && SkyblockConfig.get().festivalEveNotice
				? FestivalCalendar.eve(server.overworld().getOverworldClockTime())
				: FestivalCalendar.Kind.NONE;
	}

	/** Today's festival: none at all with the notice off. */
	public static FestivalCalendar.Kind noticed(MinecraftServer server) {
		return SkyblockConfig.get().festivalEveNotice
				? kind(server) : FestivalCalendar.Kind.NONE;
	}

	/** The festival day plus one that the eve was carried for, or 0. */
	public static int eveDay(MinecraftServer server) {
		return done(HallState.peek(server).data(), EVE_DAY);
	}

	/**
	 * Undoes the plus-one storage: with nothing announced this returns -1.
	 */
	public static long announcedDay(MinecraftServer server) {
		return HallState.peek(server).data().bests()
				.getOrDefault(ANNOUNCED, 0).longValue() - 1L;
	}

	private static int done(HallStateData data, String key) {
		return data.bests().getOrDefault(key, 0);
	}

	/** Called once a second from the server tick. */
	public static void tick(MinecraftServer server) {
		if (!active(server)) return;
		SkyblockConfig cfg = SkyblockConfig.get();
		long clock = server.overworld().getOverworldClockTime();
		announceEve(server, clock);
		FestivalCalendar.Kind kind = FestivalCalendar.kind(clock);
		if (kind == FestivalCalendar.Kind.NONE) return;
		long day = FestivalCalendar.dayOf(clock);
		int time = FestivalCalendar.timeOfDay(clock);
		HallStateData data = HallState.peek(server).data();
		/*
		 * Announce only once someone is online to hear it and the hall's
		 * landing is restored.
		 */
		if (done(data, ANNOUNCED) < day + 1 && Hall.restored(server, "landing")
				&& !server.getPlayerList().getPlayers().isEmpty()) {
			announce(server, kind, day);
		}
		if (kind == FestivalCalendar.Kind.FAIR && time >= cfg.festivalFairTick
				&& done(data, FAIR_DAY) < day + 1 && !fairBusy
				&& FairTable.shelvesLoaded(server)) {
			/*
			 * Cleared by FairTable's callback, or here if the score never
			 * got handed over.
			 */
			fairBusy = true;
			// The flag is cleared either by the callback FairTable keeps or, when score throws
			// before taking it, by the finally below, so a failed hand-over never leaves the read
			// locked.
			Runnable job = () -> {
				boolean queued = false;
				try {
					FairTable.score(server, day, () -> fairBusy = false);
					queued = true;
				} finally {
					if (!queued) fairBusy = false;
				}
			};
			/* If the queue refuses the read, run it here. */
			if (!WorkQueue.submit(Festivals.class, SCORE_JOB_MICROS, timed("fair read", job))) {
				// A refused submit runs the job on the tick thread, so the read happens today
				// either way.
				job.run();
			}
			// A Fair Day read blocks the lantern check on the same tick; the calendar gives only
			// one kind per day anyway.
			return;
		}
		if (kind == FestivalCalendar.Kind.LANTERN && time >= cfg.festivalLanternTick
				&& done(data, LANTERN_DAY) < day + 1 && !lanternBusy) {
			countLanterns(server, day);
		}
	}

	/*
	 * One notice the day before a festival, while someone is online. No
	 * stamps, no mark awarded, nothing scored.
	 */
	private static void announceEve(MinecraftServer server, long clock) {
		FestivalCalendar.Kind tomorrow = eve(server);
		if (tomorrow == FestivalCalendar.Kind.NONE) return;
		if (server.getPlayerList().getPlayers().isEmpty()) return;
		// The eve is stored against the festival's own day, so tomorrow's day plus one, e.g. today
		// 41 stores 43.
		long festivalDay = FestivalCalendar.dayOf(clock) + 1;
		if (done(HallState.peek(server).data(), EVE_DAY) >= festivalDay + 1) return;
		/* Only a delivered notice closes the eve; a refused one is
		 * offered again next tick. */
		if (PostObjects.festivalEve(server, tomorrow)) {
			HallState.get(server).update(d -> d.withBest(EVE_DAY,
					(int) festivalDay + 1));
		}
	}

	/**
	 * Records a positive score for today, then queues the tried marks and
	 * the chime and hints.
	 */
	public static void scored(MinecraftServer server, int score) {
		if (score <= 0) return;
		OnboardingFacts.deed(server, "festival_scored");
		long day = FestivalCalendar.dayOf(server.overworld().getOverworldClockTime());
		// SCORED_DAY is written before any news goes out, so a stop after this line leaves
		// SCORED_DAY above TOLD_DAY and recovery finishes the telling.
		HallState.get(server).update(d -> d.withBest(SCORED_DAY, (int) day + 1));
		// Read after the SCORED_DAY update, so a second score on the same day finds the chime mark
		// already set and stays silent.
		boolean chimes = done(HallState.peek(server).data(), CHIME_DAY) < day + 1;
		if (chimes) {
			HallState.get(server).update(d -> d.withBest(CHIME_DAY, (int) day + 1));
		}
		later("tried marks", () -> {
			for (String system : NotTried.triedBy("festival_scored")) {
				OnboardingFacts.markTried(server, system);
			}
		});
		later("chime and hints", () -> {
			if (chimes) chime(server);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				Hints.deed(player, "festival_scored");
			}
			/* Set after the sends return, not when they are seen. */
			HallState.get(server).update(d -> d.withBest(TOLD_DAY, (int) day + 1));
		});
	}

	/**
	 * Moves the score mark past the told mark, so the next recovery tells
	 * the score again.
	 */
	public static void forgetTold(MinecraftServer server) {
		// Setting SCORED_DAY one past TOLD_DAY makes recover see an untold score.
		int next = done(HallState.peek(server).data(), TOLD_DAY) + 1;
		HallState.get(server).update(d -> d.withBest(SCORED_DAY, next));
	}

	/**
	 * A stop between a score and its telling loses only the news:
	 * recovery at start finishes it.
	 */
	public static void recover(MinecraftServer server) {
		if (!active(server)) return;
		HallStateData data = HallState.peek(server).data();
		int scored = done(data, SCORED_DAY);
		// Nothing owed when the last told mark has reached the last score.
		if (scored <= done(data, TOLD_DAY)) return;
		for (String system : NotTried.triedBy("festival_scored")) {
			OnboardingFacts.markTried(server, system);
		}
		/* Players online now get the hint here, later joiners on join. */
		hintsOwed = true;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Hints.deed(player, "festival_scored");
		}
		/*
		 * Only today's score, if it took the day's chime, rings again.
		 */
		if (FestivalCalendar.dayOf(server.overworld().getOverworldClockTime()) + 1 ==
				scored && done(data, CHIME_DAY) == scored) {
			chime(server);
		}
		HallState.get(server).update(d -> d.withBest(TOLD_DAY, scored));
	}

	/**
	 * The score cue, rung at the hitching post, or at each player when
	 * there is no post level.
	 */
	private static void chime(MinecraftServer server) {
		try {
			Signals.Cue cue = Signals.cue("festival.score");
			TraderState state = TraderState.get(server);
			ServerLevel level = HitchingPost.level(server, state);
			if (level != null) {
				Signals.emitWithin(level, state.post().pos(), Signals.Tier.NOTABLE, cue);
				return;
			}
			/* Fallback: one cue per online player. */
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE, cue);
			}
		} catch (RuntimeException closedAtBoundary) {
			UltimateSkyblock.LOGGER.warn(
					"The festival's score cue was not sent: {}", closedAtBoundary
							.getMessage());
		}
	}

	private static Component today(FestivalCalendar.Kind kind) {
		return Component.translatable("festival.ultimateskyblock.today."
				+ (kind == FestivalCalendar.Kind.FAIR ? "fair" : "lantern"));
	}

	private static void announce(MinecraftServer server, FestivalCalendar.Kind kind,
			long day) {
		// The mark is written before the sends, so a failing send cannot repeat the announcement
		// next second.
		HallState.get(server).update(d -> d.withBest(ANNOUNCED, (int) day + 1));
		/* A new day's news must reach everyone once. */
		TOLD.clear();
		/* The toll rings once for the day. */
		HitchingPost.tollOnce(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Overlay.sendQueued(player, today(kind));
			TOLD.add(player.getUUID());
		}
		/* The begin cue at the fair shelves. */
		HallStateData data = HallState.peek(server).data();
		// Index 1 assumes the layout yields at least two fair shelves.
		Cues.emit(server.overworld(), HallLayout.fairShelves(data).get(1),
				"NOTABLE", "festival.begin");
	}

	private static void join(ServerPlayer player, MinecraftServer server) {
		if (!active(server) || !isFestivalDay(server)) return;
		if (TOLD.contains(player.getUUID())) return;
		/* Only a festival whose day was announced is mentioned to a
		 * late joiner. */
		long day = FestivalCalendar.dayOf(server.overworld().getOverworldClockTime());
		// Before the announcement, a joiner hears nothing; announce will tell everyone online
		// then.
		if (done(HallState.peek(server).data(), ANNOUNCED) == day + 1) {
			Overlay.sendQueued(
					player, today(FestivalCalendar.kind(server.overworld().getOverworldClockTime())));
			TOLD.add(player.getUUID());
		}
	}

	/**
	 * Pays stamps up to what the punch card still has room for. Returns the
	 * part that did not fit.
	 */
	static int payStamps(MinecraftServer server, int stamps) {
		if (stamps <= 0) return 0;
		int held = TraderState.get(server).sinks().stamps();
		int fit = FairScoring.stampsThatFit(
				held, stamps, SkyblockConfig.get().punchCardSize);
		Visitors.addStamps(server, fit);
		// The overflow goes back to the caller, who turns it into reputation.
		return stamps - fit;
	}

	private static void countLanterns(MinecraftServer server, long day) {
		HallStateData data = HallState.peek(server).data();
		ServerLevel level = server.overworld();
		/* The hall's box, widened by eight blocks every way. */
		AABB box = HallLayout.box(data).inflate(8.0);
		int minX = (int) Math.floor(box.minX);
		int maxX = (int) Math.ceil(box.maxX);
		/* Slices add kinds to one concurrent set; each slice owns its own
		 * x column. */
		Set<String> ids = ConcurrentHashMap.newKeySet();
		// One slice per x column; the ceil and floor make the count cover partial blocks at both
		// edges.
		int slices = maxX - minX;
		/* Queue cost of one slice, from the cells it scans. */
		long cells = (long) Math.ceil(box.maxZ - Math.floor(box.minZ))
				* (long) Math.ceil(box.maxY - Math.floor(box.minY));
		// Clamped to at least 1 and at most Integer.MAX_VALUE so a tiny or huge box still yields a
		// valid int cost.
		int cost = (int) Math.max(1, Math.min(Integer.MAX_VALUE,
				cells * CELL_NANOS / 1_000));
		/*
		 * The last slice to finish decides the night: pay the count, or on
		 * any failure close the day's mark without paying.
		 */
		AtomicInteger left = new AtomicInteger(slices);
		AtomicBoolean failed = new AtomicBoolean();
		// Set before any slice is submitted, because a refused submit runs the slice, and maybe
		// the finish, inline.
		lanternBusy = true;
		for (int s = 0; s < slices; s++) {
			int x = minX + s;
			Runnable job = () -> runSlice(
					() -> scan(level, box, x, x + 1, ids), left, failed, ok -> {
						if (ok) {
							payLaterIn(server, day, ids.size());
						} else {
							/*
							 * A failed scan still ends the night: reopen the
							 * busy gate and close the day's mark, paying
							 * nothing.
							 */
							lanternBusy = false;
							HallState.get(server).update(d -> d.withBest(LANTERN_DAY,
									(int) day + 1));
						}
					});
			if (!WorkQueue.submit(Festivals.class, cost, timed("lantern count slice", job))) {
				/* If the queue refuses the slice, scan it here. */
				job.run();
			}
		}
	}

	/** Each block's light kind, looked up once per block. */
	private static final Map<Block, String> KINDS = new IdentityHashMap<>();

	/**
	 * Runs one slice. Whether it fails or not, the last slice to finish
	 * calls finish with whether every slice succeeded.
	 */
	static void runSlice(Runnable scan, AtomicInteger left, AtomicBoolean failed,
			Consumer<Boolean> finish) {
		try {
			scan.run();
		} catch (RuntimeException localFailure) {
			failed.set(true);
			UltimateSkyblock.LOGGER.warn("Lantern Night slice failed", localFailure);
		} finally {
			// In finally so a throwing scan still counts down; without it the count never reaches
			// zero and lanternBusy stays set forever.
			if (left.decrementAndGet() == 0) finish.accept(!failed.get());
		}
	}

	/** Adds the light kinds found in columns from..to of the box,
	 * skipping unloaded chunks. */
	private static void scan(ServerLevel level, AABB box, int from, int to, Set<String> ids) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = from; x < to; x++) {
			for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
				// Chunk presence is checked once per column at y 0, skipping the whole column when
				// its chunk is unloaded.
				if (!level.hasChunkAt(pos.set(x, 0, z))) continue;
				for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
					BlockState state = level.getBlockState(pos.set(x, y, z));
					if (state.isAir()) continue;
					String kind = KINDS.computeIfAbsent(
							state.getBlock(),
							b -> LanternRules.kindOf(BuiltInRegistries.BLOCK
									.getKey(b).toString()));
					// An empty kind means the block is not a light, so it is left out of the set.
					if (!kind.isEmpty()) ids.add(kind);
				}
			}
		}
	}

	/**
	 * Queues the lantern pay; the busy flag clears once it is paid, then
	 * the night is told.
	 */
	private static void payLaterIn(MinecraftServer server, long day, int kinds) {
		Runnable pay = () -> {
			try {
				payLantern(server, day, kinds);
			} finally {
				// Cleared in finally so a failing pay does not block every later night; the
				// telling still runs only when pay succeeds.
				lanternBusy = false;
			}
			tellLantern(server, kinds);
		};
		if (!WorkQueue.submit(Festivals.class, SCORE_JOB_MICROS, timed("lantern pay", pay))) {
			pay.run();
		}
	}

	/** Queues a timed job, or runs it here if the queue refuses it. */
	static void later(String what, Runnable job) {
		Runnable timed = timed(what, job);
		if (!WorkQueue.submit(Festivals.class, SCORE_JOB_MICROS, timed)) timed.run();
	}

	/** Wraps a job so it warns when it takes longer than 3 ms. */
	static Runnable timed(String what, Runnable job) {
		return () -> {
			long began = System.nanoTime();
			try {
				job.run();
			} finally {
				long took = System.nanoTime() - began;
				// The threshold is 1.5 times the 2,000 microsecond job budget: 3,000,000 ns, i.e.
				// 3 ms.
				if (took > SCORE_JOB_MICROS * 1_500L) {
					UltimateSkyblock.LOGGER.warn(
							"festival job '{}' took {} ms", what, took / 1_000_000L);
				}
			}
		};
	}

	/** Reached only through payLaterIn. */
	private static void payLantern(MinecraftServer server, long day, int kinds) {
		SkyblockConfig cfg = SkyblockConfig.get();
		int tier = LanternRules.tier(kinds, cfg.lanternKinds);
		// The day's mark and the kind count go in one update, so the night is closed even when no
		// tier is reached.
		HallState.get(server).update(d -> d.withBest(LANTERN_DAY, (int) day + 1)
				.withBest("lantern", kinds));
		// A negative tier means the count reached no threshold: no stamps, reputation or regard.
		if (tier >= 0) {
			int extra = payStamps(server, cfg.lanternStamps[tier]);
			Reputation.earn(server, extra, Reputation.Source.FAIR, null);
			for (Persona persona : Visitors.unlocked(server)) {
				if (cfg.lanternRegard[tier] > 0) {
					Regard.add(server, persona, cfg.lanternRegard[tier], null);
				}
			}
		}
		// A count of zero records nothing, since scored ignores non-positive scores.
		scored(server, kinds);
	}

	/** Timeline and telemetry notes, then the overlay for each player and the cue. */
	private static void tellLantern(MinecraftServer server, int kinds) {
		later("lantern notes", () -> {
			Timeline.note(server, "festivals_held", "lantern:" + kinds, null);
			Telemetry.note(server, "lantern_scored", Integer.toString(kinds), null);
		});
		later("lantern overlay and cue", () -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				Overlay.sendQueued(player, Component.translatable(
						"festival.ultimateskyblock.scored.lantern", kinds));
			}
			Cues.emit(server.overworld(), HallLayout.fairShelves(HallState.peek(
					server).data()).get(1), "NOTABLE",
					"festival.lantern");
		});
	}
}
