/*
 * Keeps the leads' saved ledger for a server: units used per lead id, units supplied per rung, the
 * set of rungs already marked past half, pity counts keyed by player UUID string, and a bounty
 * count tied to one trader. Readers answer 0 or false for unknown keys. Every mutator first checks
 * newer(). If the save came from a later schema, the mutator leaves the fields untouched;
 * otherwise it changes them and calls setDirty so the change gets saved.
 */
package no.garnera.ultimateskyblock.lead;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * What the leads have done: units used per lead and supplied per rung, the once-per-rung half marks, the pity counters, and the bounties
 * paid to the last trader.
 */
public class LeadState extends LazyData {
	/**
	 * Every field is optional, so a partial save loads with zeros, empty maps and an empty trader
	 * string; the half set is written out as a list copy.
	 */
	public static final Codec<LeadState> CODEC = RecordCodecBuilder.create(i -> i
			.group(
					Codec.INT.optionalFieldOf("schema", 0).forGetter(s -> s.schema),
					Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("used", Map.of()).forGetter(s -> s.used),
					Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("supplied", Map.of()).forGetter(s -> s.supplied),
					Codec.STRING.listOf().optionalFieldOf("half", List.of()).forGetter(s -> List.copyOf(s.half)),
					Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("pity", Map.of()).forGetter(s -> s.pity),
					Codec.STRING.optionalFieldOf("bounty_trader", "").forGetter(s -> s.bountyTrader),
					Codec.INT.optionalFieldOf("bounties", 0).forGetter(s -> s.bounties))
			.apply(i, (schema, used, supplied, half, pity, bountyTrader, bounties) -> new LeadState(
					schema, used, supplied, half, pity, bountyTrader, bounties)));

	public static final SavedDataType<LeadState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "leads"),
			LeadState::new,
			LeadState.CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	/** The on-disk layout this build writes and understands. */
	public static final int SCHEMA = 1;

	private final int schema;
	private final Map<String, Integer> used;
	private final Map<String, Integer> supplied;
	private final Set<String> half;
	private final Map<String, Integer> pity;
	private String bountyTrader;
	private int bounties;

	public LeadState() {
		this(SCHEMA, Map.of(), Map.of(), List.of(), Map.of(), "", 0);
	}

	private LeadState(int schema, Map<String, Integer> used, Map<String, Integer> supplied, List<String> half, Map<String, Integer> pity, String bountyTrader, int bounties) {
		// A missing schema decodes as 0, so an unversioned save is read as this build's layout;
		// for example, 0 becomes 1.
		this.schema = schema <= 0 ? SCHEMA : schema;
		// The copies give mutable maps, since the no-argument constructor passes immutable Map.of
		// values.
		this.used = new HashMap<>(used);
		this.supplied = new HashMap<>(supplied);
		// Insertion order keeps the written list in marking order, and repeated names in a save
		// collapse to one.
		this.half = new LinkedHashSet<>(half);
		this.pity = new HashMap<>(pity);
		this.bountyTrader = bountyTrader;
		this.bounties = bounties;
	}

	public static LeadState get(MinecraftServer server) {
		return lazy(server, TYPE);
	}

	/** Written by a newer build than this one can read: we borrow, and write nothing over it. */
	public boolean newer() {
		return this.schema > SCHEMA;
	}

	public void use(String leadId, String rung, int amount) {
		if (newer()) {
			return;
		}
		// The amount goes into both tallies, so leads that share a rung add up in that rung's
		// supplied count.
		this.used.merge(leadId, amount, Integer::sum);
		this.supplied.merge(rung, amount, Integer::sum);
		setDirty();
	}

	public int supplied(String rung) {
		return this.supplied.getOrDefault(rung, 0);
	}

	public int used(String leadId) {
		return this.used.getOrDefault(leadId, 0);
	}

	public boolean half(String rung) {
		return this.half.contains(rung);
	}

	/** Marks a rung as past half; true only the first time. */
	public boolean markHalf(String rung) {
		if (newer()) {
			return false;
		}
		boolean first = this.half.add(rung);
		if (first) {
			setDirty();
		}
		return first;
	}

	public int pity(UUID player) {
		return this.pity.getOrDefault(player.toString(), 0);
	}

	public void setPity(UUID player, int kills) {
		if (newer()) {
			return;
		}
		this.pity.put(player.toString(), kills);
		setDirty();
	}

	public int bounties(UUID trader) {
		// Only one trader is remembered; asking about any other trader answers 0.
		return trader.toString().equals(this.bountyTrader) ? this.bounties : 0;
	}

	public int addBounty(UUID trader) {
		// The count is built before the newer() check, so a caller gets the incremented value even
		// when nothing is stored. Example: if trader A holds 2, a bounty for B returns 1 and
		// replaces A.
		int now = bounties(trader) + 1;
		if (newer()) {
			return now;
		}
		this.bountyTrader = trader.toString();
		this.bounties = now;
		setDirty();
		return now;
	}
}
