package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Checks whether the deck a crew stands on is a lawful arena.
 * <p>
 * The rules live in {@link ArenaRules}; scans run in steps across ticks,
 * kept by {@link ArenaKeeper} under a shared per-tick read budget.
 */
public final class ArenaCheck {
	/** Reads shared by all scans in one tick. */
	public static final int READS_PER_TICK = 4096;

	public enum Reason {
		NOT_OVERWORLD, NOT_A_DECK, TOO_NEAR_HOME, TOO_NEAR_PLACE, DECK_TOO_SMALL,
		DECK_TOO_LARGE, NOT_OPEN_BELOW, TOO_FEW_LANTERNS, NO_BELL, UNLOADED
	}

	/**
	 * @param faults blocks at fault
	 * @param lanternsShort how many lanterns are missing
	 */
	public record Result(boolean valid, int crew, int deck, BoundingBox deckBounds,
			BoundingBox box, List<Reason> reasons, Set<BlockPos> faults,
			int lanternsShort) {
		/** A result with no lantern shortfall. */
		public Result(boolean valid, int crew, int deck, BoundingBox deckBounds,
				BoundingBox box, List<Reason> reasons, Set<BlockPos> faults) {
			this(valid, crew, deck, deckBounds, box, reasons, faults, 0);
		}
	}

	private static final ArenaKeeper KEEPER = new ArenaKeeper();

	private ArenaCheck() {}

	/** A scan still running: not valid and no reasons yet. */
	public static boolean pending(Result result) {
		// A finished invalid scan always carries at least one reason, which tells it apart from a
		// scan still running.
		return !result.valid() && result.reasons().isEmpty();
	}

	/** The configured arena rules as the shared ArenaRules settings. */
	static ArenaRules.Settings settings(no.garnera.ultimateskyblock.SkyblockConfig c) {
		return new ArenaRules.Settings(c.eaterHomeDistance, c.eaterPlaceDistance,
				c.eaterDeckMin.clone(), c.eaterDeckMax, c.eaterOpenBelow,
				c.eaterLanterns);
	}

	/**
	 * Checks the arena under a player's feet, continuing a kept scan or
	 * starting one. The result is pending until the scan is done.
	 */
	public static Result scan(ServerLevel level, BlockPos standingOn, int crew) {
		no.garnera.ultimateskyblock.SkyblockConfig c = no.garnera.ultimateskyblock.SkyblockConfig.get();
		long now = level.getGameTime();
		ArenaKeeper.Key key = new ArenaKeeper.Key(
				level.dimension().identifier().toString(), standingOn.asLong(), crew);
		ArenaKeeper.Kept kept = KEEPER.get(key, now, () ->
				new ArenaRules.Scan(standingOn.getX(), standingOn.getY(),
						standingOn.getZ(), crew, settings(c)));

		int left = KEEPER.remaining(now);
		boolean done = false;
		// When the tick's budget is spent, no step runs and the verdict so far is returned as
		// pending.
		if (left > 0) {
			try (no.garnera.ultimateskyblock.core.Perf.Timer t =
					no.garnera.ultimateskyblock.core.Perf.time("eater.arena")) {
				boolean whale = Children
						.rules(level.getServer()).whaleLanternWards();
				done = kept.scan.step(new Arena(level, whale,
						c.eaterPlaceDistance), left);
			}
			// Only reads actually used are charged, so a scan that finishes early leaves budget
			// for others.
			KEEPER.spend(kept.scan.used());
		}
		// A finished scan is dropped so the next ask starts fresh.
		if (done) KEEPER.drop(key);

		return result(c, crew, kept.scan.verdict(), done);
	}

	/** Drop every remembered scan. */
	public static void clear() { KEEPER.clear(); }

	/** How many scans are kept. */
	public static int kept() { return KEEPER.size(); }

	/** When the kept scan at this spot began, or {@code -1} if none. */
	public static long startedAt(ServerLevel level, BlockPos standingOn, int crew) {
		return KEEPER.startedOf(new ArenaKeeper.Key(level.dimension().identifier().toString(),
				standingOn.asLong(), crew));
	}

	private static Result result(no.garnera.ultimateskyblock.SkyblockConfig c, int crew,
			ArenaRules.Verdict v, boolean done) {
		BoundingBox deck = new BoundingBox(
				v.minX(), v.y(), v.minZ(), v.maxX(), v.y(), v.maxZ());
		BoundingBox box = new BoundingBox(v.minX() - c.eaterBoxOut,
				v.y() - c.eaterOpenBelow, v.minZ() - c.eaterBoxOut,
				v.maxX() + c.eaterBoxOut, v.y() + c.eaterBoxUp,
				v.maxZ() + c.eaterBoxOut);

		Set<BlockPos> faults = v.faults().stream()
				.map(k -> new BlockPos(ArenaRules.keyX(k), ArenaRules.keyY(k),
						ArenaRules.keyZ(k)))
				.collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
		// Validity and reasons count only once the whole scan is done.
		return new Result(done && v.valid(), crew, v.deck(), deck, box,
				done ? new ArrayList<>(v.reasons()) : new ArrayList<>(), faults,
				v.lanternsShort());
	}

	/** One message per reason, filled in from the current config. */
	public static List<Component> explain(Result r) {
		no.garnera.ultimateskyblock.SkyblockConfig c = no.garnera.ultimateskyblock.SkyblockConfig.get();
		if (r.valid())
			return List.of(Component.translatable("eater.ultimateskyblock.arena.ready"));
		if (pending(r))
			return List.of(Component.translatable("eater.ultimateskyblock.arena.checking"));
		List<Component> out = new ArrayList<>();
		for (Reason reason : r.reasons()) {
			String key = "eater.ultimateskyblock.arena." + reason.name().toLowerCase(Locale.ROOT);
			out.add(switch (reason) {
				case TOO_NEAR_HOME -> Component.translatable(key, c.eaterHomeDistance);
				case TOO_NEAR_PLACE -> Component.translatable(key, c.eaterPlaceDistance);
				case DECK_TOO_SMALL -> Component.translatable(key, r.crew(),
						c.eaterDeckMin[Math.max(1, Math.min(r.crew(),
								c.eaterDeckMin.length)) - 1]);
				case DECK_TOO_LARGE -> Component.translatable(key, c.eaterDeckMax);
				// A shortfall of one, or zero, uses the singular message key.
				case TOO_FEW_LANTERNS -> r.lanternsShort() <= 1
						? Component.translatable(key + "_one") : Component.translatable(key, r.lanternsShort());
				default -> Component.translatable(key);
			});
		}
		return out;
	}
}
