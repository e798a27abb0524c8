/*
 * Holds a world's contract state as an immutable record, with codecs that read and write it and a
 * Builder for edits. Decoding fills every missing field with a default and copies each collection
 * into a fresh linked container, so iteration follows save order. Edits go through toBuilder():
 * the Builder copies the collections, is changed in place, and build() returns a new NoticeData.
 * Open, the nested record for the active contract, is changed the same way, by methods that return
 * a modified copy, such as examined(bits).
 */
package no.garnera.ultimateskyblock.contract;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The world's contract state: the open notice, solved and passed notices,
 * afterwords, closing logs and the refill count.
 */
public record NoticeData(
		int schema,
		/** The open contract; absent while none is open. */
		Optional<NoticeData.Open> open,
		/** noticeId → verdict. */
		Map<String, String> solved,
		/** Notice ids passed without solving. */
		Set<String> passed,
		/** persona → afterword key. */
		Map<String, String> afterwords,
		/** kind → logged keys, deduplicated. */
		Map<String, List<String>> closings,
		/** Count for HuntRefillRules; 0 when absent from the save. */
		int refillKills
) {
	/** Current save format version. */
	public static final int SCHEMA = 1;

	/**
	 * The set is stored as a plain string list. Decoding collapses duplicates while keeping
	 * first-seen order, and encoding writes the set in iteration order.
	 */
	private static final com.mojang.serialization.Codec<Set<String>> SET =
			com.mojang.serialization.Codec.STRING.listOf().xmap(LinkedHashSet::new,
					ArrayList::new);
	/**
	 * Decoding wraps the map in a LinkedHashMap. Encoding hands the map over as it is.
	 */
	private static final com.mojang.serialization.Codec<Map<String, String>> STRINGS =
			com.mojang.serialization.Codec.unboundedMap(
					com.mojang.serialization.Codec.STRING,
					com.mojang.serialization.Codec.STRING).xmap(LinkedHashMap::new, m -> m);
	private static final com.mojang.serialization.Codec<Map<String, List<String>>> LISTS =
			com.mojang.serialization.Codec.unboundedMap(
					com.mojang.serialization.Codec.STRING,
					com.mojang.serialization.Codec.STRING.listOf()).xmap(LinkedHashMap::new, m -> m);

	/**
	 * Every field is optional. A save that lacks a field reads as its default: for example, no
	 * "open" gives an empty Optional, and no "refill_kills" gives 0. The schema keeps the larger
	 * of the stored and current values, so 0 or a missing schema becomes SCHEMA, while 2 stays 2.
	 * A negative refill count is raised to 0.
	 */
	public static final com.mojang.serialization.Codec<NoticeData> CODEC = RecordCodecBuilder.create(i -> i.group(
			com.mojang.serialization.Codec.INT.optionalFieldOf("schema", 0).forGetter(NoticeData::schema),
			Open.CODEC.optionalFieldOf("open").forGetter(NoticeData::open),
			STRINGS.optionalFieldOf("solved", Map.of()).forGetter(NoticeData::solved),
			SET.optionalFieldOf("passed", Set.of()).forGetter(NoticeData::passed),
			STRINGS.optionalFieldOf("afterwords", Map.of()).forGetter(NoticeData::afterwords),
			LISTS.optionalFieldOf("closings", Map.of()).forGetter(NoticeData::closings),
			com.mojang.serialization.Codec.INT.optionalFieldOf("refill_kills", 0)
					.forGetter(NoticeData::refillKills))
			.apply(i, (s, o, solved, passed, after, closings, refill) -> new NoticeData(
					Math.max(s, SCHEMA), o, new LinkedHashMap<>(solved),
					new LinkedHashSet<>(passed), new LinkedHashMap<>(after),
					new LinkedHashMap<>(closings), Math.max(0, refill))));

	/**
	 * The collections here are the immutable Map.of and Set.of, so editing must go through the
	 * Builder, which copies them first.
	 */
	public static NoticeData empty() {
		return new NoticeData(SCHEMA, Optional.empty(), Map.of(), Set.of(), Map.of(),
				Map.of(), 0);
	}

	/**
	 * True only when the stored schema is above SCHEMA. Decoding never lowers a stored schema, so
	 * a newer save stays detectable after it is read.
	 */
	public boolean newer() {
		return schema > SCHEMA;
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	/** The open contract and where it stands. */
	public record Open(
			String id,
			/** Phase name, e.g. DRAWN or EVIDENCE. */
			String phase,
			String dim,
			/** Site position. */
			int x, int y, int z,
			/** Evidence positions, as packed block longs. */
			List<Long> evidence,
			/** Clue read-bits (bit i = evidence[i]). */
			int examined,
			/** Set by {@link #risen}. */
			Optional<UUID> culprit,
			/** Day given to {@link #risen}; 0 until then. */
			long risenDay
	) {
		/**
		 * Only "id" is required. A missing phase reads as "DRAWN", which is the phase in which the
		 * evidence layer still places clues. Missing coordinates read as 0,0,0.
		 */
		public static final com.mojang.serialization.Codec<Open> CODEC = RecordCodecBuilder.create(i -> i.group(
				com.mojang.serialization.Codec.STRING.fieldOf("id").forGetter(Open::id),
				com.mojang.serialization.Codec.STRING.optionalFieldOf("phase", "DRAWN")
						.forGetter(Open::phase),
				com.mojang.serialization.Codec.STRING.optionalFieldOf("dim", "minecraft:overworld")
						.forGetter(Open::dim),
				com.mojang.serialization.Codec.INT.optionalFieldOf("x", 0).forGetter(Open::x),
				com.mojang.serialization.Codec.INT.optionalFieldOf("y", 0).forGetter(Open::y),
				com.mojang.serialization.Codec.INT.optionalFieldOf("z", 0).forGetter(Open::z),
				com.mojang.serialization.Codec.LONG.listOf().optionalFieldOf("evidence", List.of())
						.forGetter(Open::evidence),
				com.mojang.serialization.Codec.INT.optionalFieldOf("examined", 0).forGetter(Open::examined),
				UUIDUtil.CODEC.optionalFieldOf("culprit").forGetter(Open::culprit),
				com.mojang.serialization.Codec.LONG.optionalFieldOf("risen_day", 0L).forGetter(Open::risenDay))
				.apply(i, Open::new));

		/**
		 * Each of these methods copies every field except the one it replaces, so the original
		 * Open is left unchanged.
		 */
		public Open with(String phase) {
			return new Open(id, phase, dim, x, y, z, evidence, examined, culprit, risenDay);
		}

		public Open risen(UUID culprit, long day) {
			return new Open(id, phase, dim, x, y, z, evidence, examined, Optional.of(culprit), day);
		}

		/**
		 * Replaces the whole read mask rather than adding a bit. Callers merge the new bit first,
		 * as Evidence.examine does with EvidenceRules.with.
		 */
		public Open examined(int bits) {
			return new Open(id, phase, dim, x, y, z, evidence, bits, culprit, risenDay);
		}

	}

	/** Fluent editor for copy-on-write updates. */
	public static final class Builder {
		private java.util.Optional<Open> open;
		private final Map<String, String> solved;
		private final Map<String, String> afterwords;
		private final Set<String> passed;
		private final Map<String, List<String>> closings;
		private int refillKills;

		/**
		 * Copies every collection, down to each closings list. Edits therefore never reach the
		 * source record, whose collections may be immutable.
		 */
		Builder(NoticeData d) {
			this.open = d.open;
			this.refillKills = d.refillKills;
			this.solved = new LinkedHashMap<>(d.solved);
			this.afterwords = new LinkedHashMap<>(d.afterwords);
			this.passed = new LinkedHashSet<>(d.passed);
			this.closings = new LinkedHashMap<>();
			d.closings.forEach((k, v) -> this.closings.put(k, new ArrayList<>(v)));
		}

		public Builder open(Open o) {
			this.open = java.util.Optional.of(o);
			return this;
		}

		public Builder clearOpen() {
			this.open = java.util.Optional.empty();
			return this;
		}

		/** The open contract; throws when none is open. */
		public Open currentOpen() {
			// Callers inside an update must only reach this method while a contract is open.
			// Otherwise the update fails with IllegalStateException.
			return open.orElseThrow(() -> new IllegalStateException("no notice is open"));
		}

		public Builder solved(String noticeId, String verdict) {
			solved.putIfAbsent(noticeId, verdict);  // first verdict stands
			return this;
		}

		public Builder pass(String noticeId) {
			passed.add(noticeId);
			return this;
		}

		public Builder refillKills(int n) {
			// A negative count is stored as 0, matching the clamp applied when decoding.
			this.refillKills = Math.max(0, n);
			return this;
		}

		public Builder unpass(String noticeId) {
			passed.remove(noticeId);
			return this;
		}

		public Builder afterword(String persona, String key) {
			afterwords.put(persona, key);
			return this;
		}

		public Builder takeAfterword(String persona) {
			afterwords.remove(persona);
			return this;
		}

		/** Append to a closed kind's log (deduped). */
		public Builder closing(String kind, String line) {
			// The list keeps insertion order. A line already present is skipped, so logging the
			// same line twice leaves one entry.
			List<String> log = closings.computeIfAbsent(kind, k -> new ArrayList<>());
			if (!log.contains(line)) {
				log.add(line);
			}
			return this;
		}

		/**
		 * Every closings list is frozen with List.copyOf. The result always carries the current
		 * SCHEMA, whatever schema the source record had.
		 */
		public NoticeData build() {
			Map<String, List<String>> cs = new LinkedHashMap<>();
			closings.forEach((k, v) -> cs.put(k, List.copyOf(v)));
			return new NoticeData(SCHEMA, open, new LinkedHashMap<>(solved),
					new LinkedHashSet<>(passed), new LinkedHashMap<>(afterwords), cs,
					refillKills);
		}

	}
}
