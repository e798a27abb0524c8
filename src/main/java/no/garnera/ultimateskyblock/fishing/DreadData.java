package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * The stored dread of a player: the score, its fractional remainder,
 * and the game time of the last write ({@code at}, zero if never
 * stamped).
 */
public record DreadData(
		int schema,
		int value,
		int frac,
		long at) {
	/** The current schema version. */
	public static final int SCHEMA = 1;

	/** The persisted shape; a missing {@code schema} reads as
	 * {@link #SCHEMA}, and a stored schema below 1 is written as 1. */
	public static final Codec<DreadData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.optionalFieldOf("schema").forGetter(d -> Optional.of(Math.max(d.schema(), 1))),
			Codec.INT.optionalFieldOf("value", 0).forGetter(DreadData::value),
			Codec.INT.optionalFieldOf("frac", 0).forGetter(DreadData::frac),
			Codec.LONG.optionalFieldOf("at", 0L).forGetter(DreadData::at)
	).apply(i, (schema, value, frac, at) -> new DreadData(
			schema.orElse(SCHEMA), value, frac, at)));

	/**
	 * New records always take the current SCHEMA.
	 */
	public DreadData(int value, int frac, long at) {
		this(SCHEMA, value, frac, at);
	}

	/**
	 * Copies keep the loaded schema, so only the score, the fraction and the stamp change.
	 */
	public DreadData with(int newValue, int newFrac, long newAt) {
		return new DreadData(schema, newValue, newFrac, newAt);
	}
}
