package no.garnera.ultimateskyblock.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Share budgets: one token bucket per named budget. The refill rate is computed at check time,
 * for crew budgets from the live crew size.
 */
public class BudgetState extends LazyData {
	/**
	 * Persisted state of one bucket: fractional tokens held and the game tick they were last
	 * brought up to date; the refill rate is not stored.
	 */
	private record Bucket(double tokens, long lastTick) {
		static final Codec<Bucket> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.DOUBLE.fieldOf("tokens").forGetter(Bucket::tokens),
				Codec.LONG.fieldOf("last").forGetter(Bucket::lastTick)
		).apply(i, Bucket::new));
	}

	/**
	 * Saved as a plain map from budget name to bucket, so any string is a valid key and unknown
	 * budgets read back as absent.
	 */
	public static final Codec<BudgetState> CODEC = Codec.unboundedMap(Codec.STRING, Bucket.CODEC)
			.xmap(BudgetState::new, s -> s.buckets);
	public static final SavedDataType<BudgetState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "budgets"),
			BudgetState::new,
			CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	// Ticks in one real-time hour at 20 ticks per second: the unit the budget rates are given in.
	private static final double TICKS_PER_HOUR = 72000;

	private final Map<String, Bucket> buckets;

	public BudgetState() {
		this(Map.of());
	}

	/**
	 * Copies into a mutable map because the decoded or default map may be immutable and every draw
	 * writes into it.
	 */
	private BudgetState(Map<String, Bucket> buckets) {
		this.buckets = new HashMap<>(buckets);
	}

	public static BudgetState get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	/**
	 * Crew-scaled draw: the hourly rate is the base times online players, floored at one, e.g. 10
	 * per player with 3 online gives 30 per hour.
	 */
	public boolean take(MinecraftServer server, String budget, int basePerPlayerPerHour) {
		return take(server, budget, basePerPlayerPerHour * (double) Crew.online(server));
	}

	/// Draws against a budget whose crew size the caller already computed.
	public boolean take(MinecraftServer server, String budget, int basePerPlayerPerHour, double crewPlayers) {
		return take(server, budget, basePerPlayerPerHour * crewPlayers);
	}

	/// Draws from a budget with a fixed per-hour rate that doesn't scale with the crew. Same
	/// bucket logic as [#take]; the caller builds the key and supplies the full per-hour rate.
	public boolean takePersonal(MinecraftServer server, String budget, int perHour) {
		return take(server, budget, (double) perHour);
	}

	/// Draws up to `amount` whole tokens from a fixed-rate budget; returns how many were granted.
	public int takePersonalUpTo(MinecraftServer server, String budget, int perHour, int amount) {
		// Same refill as the single-token draw but grants a whole-number batch: with 6 tokens per
		// hour, 0.5 hours idle and 1.2 tokens banked it holds min(3, 1.2 + 3) = 3, so asking for 5
		// grants 3 and leaves 0.
		double tokensPerTick = perHour / TICKS_PER_HOUR;
		double capacity = Math.max(1, perHour / 2.0);
		long now = server.overworld().getGameTime();
		// An unseen budget starts full at its capacity, as of now.
		Bucket bucket = buckets.getOrDefault(budget, new Bucket(capacity, now));
		double tokens = Math.min(capacity, bucket.tokens() + Math.max(0, now - bucket.lastTick()) * tokensPerTick);
		// A non-positive amount grants nothing; the refilled total is still written back so the
		// elapsed time is not counted twice.
		int granted = (int) Math.min(amount, Math.floor(tokens));
		buckets.put(budget, new Bucket(tokens - granted, now));
		setDirty();
		return granted;
	}

	private boolean take(MinecraftServer server, String budget, double perHour) {
		double tokensPerTick = perHour / TICKS_PER_HOUR;
		// Capacity is half an hour of refill, never below one token, so even a zero or tiny rate
		// allows a first draw; e.g. 30 per hour caps at 15.
		double capacity = Math.max(1, perHour / 2.0);
		long now = server.overworld().getGameTime();
		Bucket bucket = buckets.getOrDefault(budget, new Bucket(capacity, now));
		// Negative elapsed time, such as after a game-time rewind, adds nothing rather than
		// draining the bucket.
		double tokens = Math.min(capacity, bucket.tokens() + Math.max(0, now - bucket.lastTick()) * tokensPerTick);
		boolean allowed = tokens >= 1;
		// The bucket is stamped with the current tick even when the draw is refused, so refill is
		// never counted twice.
		buckets.put(budget, new Bucket(allowed ? tokens - 1 : tokens, now));
		setDirty();
		return allowed;
	}

	/// Tokens a budget holds right now given the live crew, without drawing; full capacity when
	/// never drawn.
	public double available(MinecraftServer server, String budget, int basePerPlayerPerHour) {
		return peek(server, budget, basePerPlayerPerHour * (double) Crew.online(server));
	}

	/// [#available] for a caller-computed crew size.
	public double available(MinecraftServer server, String budget, int basePerPlayerPerHour, double crewPlayers) {
		return peek(server, budget, basePerPlayerPerHour * crewPlayers);
	}

	/// Ticks until the bucket could next hold a whole token at this rate. `0` = can already draw;
	/// `Long.MAX_VALUE` for a non-positive refill.
	public long ticksUntilOne(MinecraftServer server, String budget, int basePerPlayerPerHour, double crew) {
		double perHour = basePerPlayerPerHour * crew;
		if (perHour <= 0) {
			return Long.MAX_VALUE;
		}
		double tokens = peek(server, budget, perHour);
		// Time to reach one token is the missing fraction over the per-tick rate; e.g. 0.4 tokens
		// at 30 per hour needs ceil(0.6 × 72000 / 30) = 1440 ticks.
		return tokens >= 1 ? 0L : (long) Math.ceil((1 - tokens) * TICKS_PER_HOUR / perHour);
	}

	/// [#ticksUntilOne] with the crew read live.
	public long ticksUntilOne(MinecraftServer server, String budget, int basePerPlayerPerHour) {
		double perHour = basePerPlayerPerHour * (double) Crew.online(server);
		if (perHour <= 0) {
			return Long.MAX_VALUE;
		}
		double tokens = peek(server, budget, perHour);
		return tokens >= 1 ? 0L : (long) Math.ceil((1 - tokens) * TICKS_PER_HOUR / perHour);
	}

	public double availablePersonal(MinecraftServer server, String budget, int perHour) {
		return peek(server, budget, perHour);
	}

	/**
	 * Read-only view of the refill; it never writes the bucket or marks it dirty.
	 */
	private double peek(MinecraftServer server, String budget, double perHour) {
		double capacity = Math.max(1, perHour / 2.0);
		Bucket bucket = buckets.get(budget);
		if (bucket == null) {
			return capacity;
		}
		long now = server.overworld().getGameTime();
		// Uses the same capacity and non-negative elapsed rule as a draw, so a check agrees with
		// what a draw at this tick would see.
		return Math.min(capacity, bucket.tokens() + Math.max(0, now - bucket.lastTick()) * perHour / TICKS_PER_HOUR);
	}

	/// Current banked tokens, or NaN when a budget was never drawn.
	public double tokens(String budget) {
		Bucket bucket = buckets.get(budget);
		return bucket == null ? Double.NaN : bucket.tokens();
	}

	public void reset() {
		buckets.clear();
		setDirty();
	}
}
