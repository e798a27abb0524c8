/*
 * Holds the result of a finished run, with two shorter constructors and CODEC both giving absent
 * later fields the same defaults of an empty string, false and an empty list.
 */
package no.garnera.ultimateskyblock.run;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * What a finished run carries home. Serialized with {@link #CODEC}; every field is optional there.
 */
public record Glory(int heat, List<String> pacts, boolean cleared, boolean legend, String ambition,
		boolean ambitionCleared, List<String> rules, boolean dawn) {

	/** The empty result. */
	public static final Glory NONE = new Glory(0, List.of(), false, false);

	/** Without ambition, rules or dawn. */
	public Glory(int heat, List<String> pacts, boolean cleared, boolean legend) {
		// The filled-in values equal the CODEC defaults, so a Glory made here matches one decoded
		// from data that has only these four keys.
		this(heat, pacts, cleared, legend, "", false, List.of(), false);
	}

	/** Without dawn. */
	public Glory(int heat, List<String> pacts, boolean cleared, boolean legend, String ambition,
			boolean ambitionCleared, List<String> rules) {
		// Only dawn is defaulted, to false, as CODEC does when the "dawn" key is absent.
		this(heat, pacts, cleared, legend, ambition, ambitionCleared, rules, false);
	}

	/**
	 * Eight fields are grouped, so Glory::new resolves to the canonical constructor; a missing key
	 * decodes to its default instead of failing.
	 */
	public static final Codec<Glory> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.optionalFieldOf("heat", 0).forGetter(Glory::heat),
			Codec.STRING.listOf().optionalFieldOf("pacts", List.of()).forGetter(Glory::pacts),
			Codec.BOOL.optionalFieldOf("cleared", false).forGetter(Glory::cleared),
			Codec.BOOL.optionalFieldOf("legend", false).forGetter(Glory::legend),
			Codec.STRING.optionalFieldOf("ambition", "").forGetter(Glory::ambition),
			Codec.BOOL.optionalFieldOf("ambition_cleared", false).forGetter(Glory::ambitionCleared),
			Codec.STRING.listOf().optionalFieldOf("rules", List.of()).forGetter(Glory::rules),
			Codec.BOOL.optionalFieldOf("dawn", false).forGetter(Glory::dawn)
	).apply(i, Glory::new));
}
