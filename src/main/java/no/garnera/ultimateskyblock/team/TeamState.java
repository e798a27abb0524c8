package no.garnera.ultimateskyblock.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Run data shared by everyone on the server: criteria, counters, distinct-value sets, reward
 * states, members, ghosts, revives, lost hearts and kept wakes.
 */
public class TeamState extends LazyData {
	// Reward states stored in `rewards`; an advancement with no stored state reads REWARD_NONE.
	public static final int REWARD_NONE = -3;
	/**
	 * Stored states are negative; any non-negative stored value passes through reward and
	 * setReward unchanged.
	 */
	public static final int REWARD_SEALED = -2;
	public static final int REWARD_PENDING = -1;

	/**
	 * A ghost's kept wake point: dimension and bed position, the stored health, and the keeper.
	 * Cleared when the player stops being a ghost, or by {@link #dropKeptWakes}.
	 */
	public record KeptWake(ResourceKey<Level> dimension, BlockPos bed, int health, String keeper) {
		public static final Codec<KeptWake> CODEC = RecordCodecBuilder.create(i -> i.group(
				Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(KeptWake::dimension),
				BlockPos.CODEC.fieldOf("bed").forGetter(KeptWake::bed),
				Codec.INT.fieldOf("health").forGetter(KeptWake::health),
				Codec.STRING.fieldOf("keeper").forGetter(KeptWake::keeper)
		).apply(i, KeptWake::new));
	}

	/**
	 * Every field is optional with a default, so saves missing newer fields still load; sets are
	 * written as lists, in insertion order for the linked sets.
	 */
	public static final Codec<TeamState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.listOf().optionalFieldOf("criteria", List.of()).forGetter(s -> new ArrayList<>(s.criteria)),
			Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("counters", Map.of()).forGetter(s -> s.counters),
			Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("distinct", Map.of()).forGetter(TeamState::distinctLists),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("rewards", Map.of()).forGetter(s -> s.rewards),
			Codec.INT.optionalFieldOf("open_tier", 1).forGetter(s -> s.openTier),
			Codec.LONG.optionalFieldOf("last_dawn", 1L).forGetter(s -> s.lastDawn),
			Codec.STRING.listOf().optionalFieldOf("members", List.of()).forGetter(s -> new ArrayList<>(s.members)),
			Codec.STRING.listOf().optionalFieldOf("ghosts", List.of()).forGetter(s -> new ArrayList<>(s.ghosts)),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("revives", Map.of()).forGetter(s -> s.revives),
			Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("hearts_lost", Map.of()).forGetter(s -> s.heartsLost),
			Codec.BOOL.optionalFieldOf("run_over", false).forGetter(s -> s.runOver),
			Codec.unboundedMap(Codec.STRING, KeptWake.CODEC).optionalFieldOf("kept_wakes", Map.of()).forGetter(s -> s.keptWakes)
	).apply(i, (criteria, counters, distinct, rewards, openTier, lastDawn, members, ghosts,
				revives, heartsLost, runOver, keptWakes) ->
			new TeamState(criteria, counters, distinct, rewards, openTier, lastDawn, members,
					ghosts, revives, heartsLost, runOver, keptWakes)));
	public static final SavedDataType<TeamState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "team"),
			TeamState::new,
			CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	private final Set<String> criteria;
	private final Map<String, Long> counters;
	private final Map<String, Set<String>> distinct;
	private final Map<String, Integer> rewards;
	private int openTier;
	private long lastDawn;
	private final Set<String> members;
	private final Set<String> ghosts;
	private final Map<String, Integer> revives;
	private final Map<String, Integer> heartsLost;
	private boolean runOver;
	private final Map<String, KeptWake> keptWakes;

	public TeamState() {
		this(List.of(), Map.of(), Map.of(), Map.of(), 1, 1L, List.of(), List.of(), Map.of(), Map.of(), false, Map.of());
	}

	/**
	 * Copies every collection into mutable ones, since decoded or default values may be immutable;
	 * insertion-ordered sets keep saved order across reloads.
	 */
	private TeamState(List<String> criteria, Map<String, Long> counters, Map<String, List<String>> distinct,
					  Map<String, Integer> rewards, int openTier, long lastDawn, List<String> members,
					  List<String> ghosts, Map<String, Integer> revives, Map<String, Integer> heartsLost,
					  boolean runOver, Map<String, KeptWake> keptWakes) {
		this.criteria = new LinkedHashSet<>(criteria);
		this.counters = new HashMap<>(counters);
		this.distinct = new HashMap<>();
		// Each distinct set is rebuilt as its own linked set, keeping saved order and letting
		// later adds mutate it.
		distinct.forEach((k, v) -> this.distinct.put(k, new LinkedHashSet<>(v)));
		this.rewards = new HashMap<>(rewards);
		this.openTier = openTier;
		this.lastDawn = lastDawn;
		this.members = new LinkedHashSet<>(members);
		this.ghosts = new LinkedHashSet<>(ghosts);
		this.revives = new HashMap<>(revives);
		this.heartsLost = new HashMap<>(heartsLost);
		this.runOver = runOver;
		this.keptWakes = new HashMap<>(keptWakes);
	}

	public static TeamState get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	/// Reads the state through `lazyPeek` rather than the loading path [#get] takes.
	public static TeamState peek(MinecraftServer server) {
		return lazyPeek(server, TYPE);
	}

	private Map<String, List<String>> distinctLists() {
		Map<String, List<String>> out = new HashMap<>();
		distinct.forEach((k, v) -> out.put(k, new ArrayList<>(v)));
		return out;
	}

	public boolean addCriterion(String key) {
		boolean added = criteria.add(key);
		if (added) {
			setDirty();
		}
		return added;
	}

	/**
	 * Returns the live set; changing it directly skips setDirty, so the change may not be saved.
	 */
	public Set<String> criteria() {
		return criteria;
	}

	public long add(String counter, long amount) {
		// A missing counter starts at the amount; negative amounts are allowed and subtract.
		long value = counters.merge(counter, amount, Long::sum);
		setDirty();
		return value;
	}

	public long counter(String counter) {
		return counters.getOrDefault(counter, 0L);
	}

	public Map<String, Long> counters() {
		return Map.copyOf(counters);
	}

	/// Returns whether the value was new to the set.
	public boolean addDistinct(String set, String value) {
		boolean added = distinct.computeIfAbsent(set, k -> new LinkedHashSet<>()).add(value);
		if (added) {
			setDirty();
		}
		return added;
	}

	/// Members of a distinct-value set.
	public Set<String> distinct(String set) {
		// A missing set gives an immutable empty set, while an existing one is the live set.
		return distinct.getOrDefault(set, Set.of());
	}

	/// Removes one distinct-value member.
	public void removeDistinct(String set, String value) {
		Set<String> values = distinct.get(set);
		if (values != null && values.remove(value)) {
			setDirty();
		}
	}

	public int reward(String advancement) {
		return rewards.getOrDefault(advancement, REWARD_NONE);
	}

	public void setReward(String advancement, int state) {
		// Always marks dirty, even when the state is unchanged.
		rewards.put(advancement, state);
		setDirty();
	}

	/// All reward states, keyed by advancement.
	public Map<String, Integer> rewards() {
		return rewards;
	}

	public int openTier() {
		return openTier;
	}

	public void setOpenTier(int tier) {
		openTier = tier;
		setDirty();
	}

	public long lastDawn() {
		return lastDawn;
	}

	public void setLastDawn(long day) {
		lastDawn = day;
		setDirty();
	}

	public boolean addMember(UUID player) {
		// Members are stored as UUID strings, so lookups must use the same string form.
		boolean added = members.add(player.toString());
		if (added) {
			setDirty();
		}
		return added;
	}

	/// Ids of the players added as members of the run.
	public Set<String> members() {
		return members;
	}

	public boolean isGhost(UUID player) {
		return ghosts.contains(player.toString());
	}

	public void setGhost(UUID player, boolean ghost) {
		// Adding or removing a ghost only marks dirty when something changed.
		boolean changed = ghost ? ghosts.add(player.toString()) : ghosts.remove(player.toString());
		// A player who is no longer a ghost keeps no wake.
		if (!ghost && keptWakes.remove(player.toString()) != null) {
			changed = true;
		}
		if (changed) {
			setDirty();
		}
	}

	public Set<String> ghosts() {
		return ghosts;
	}

	/// How many revives this player has had.
	public int revives(UUID player) {
		return revives.getOrDefault(player.toString(), 0);
	}

	public void addRevive(UUID player) {
		revives.merge(player.toString(), 1, Integer::sum);
		setDirty();
	}

	/// Health points recorded as lost by this player.
	public int heartsLost(UUID player) {
		return heartsLost.getOrDefault(player.toString(), 0);
	}

	/// Sets, rather than adds, the recorded loss; negative values clamp to zero.
	public void setHeartsLost(UUID player, int health) {
		// Overwrites rather than accumulating; negative health becomes zero.
		heartsLost.put(player.toString(), Math.max(0, health));
		setDirty();
	}

	/// The kept wake of this player, if any.
	public Optional<KeptWake> keptWake(UUID player) {
		return Optional.ofNullable(keptWakes.get(player.toString()));
	}

	public void keepWake(UUID player, KeptWake wake) {
		// Replaces any earlier wake for the player; it does not check that the player is a ghost.
		keptWakes.put(player.toString(), wake);
		setDirty();
	}

	/// Clears every kept wake. Returns how many were cleared.
	public int dropKeptWakes() {
		int dropped = keptWakes.size();
		// Marks dirty only when something was actually cleared.
		if (dropped > 0) {
			keptWakes.clear();
			setDirty();
		}
		return dropped;
	}

	/// Whether the run has ended.
	public boolean runOver() {
		return runOver;
	}

	public void setRunOver(boolean over) {
		runOver = over;
		setDirty();
	}
}
