package no.garnera.ultimateskyblock.contract;

import java.util.List;

/**
 * A contract's static content: read, never mutated — live state lives in
 * {@link NoticeData}.
 */
public record Notice(
		String id,
		/** The notice type; "keeper" marks a keeper. */
		String type,
		/** Persona id of the poster. */
		String poster,
		String isletKind,
		/** Non-empty for a ghost notice, whose clues are existing blocks. */
		String ghost,
		String claimed,
		String real,
		String culpritKey,
		List<String> affixes,
		/** The clues: a block id and the line shown when examined. */
		List<Evidence> evidence,
		String marrowKey,
		List<String> needs
) {
	/**
	 * block is a registry id parsed with Identifier.parse; "minecraft:air" marks a placement-free
	 * clue.
	 */
	public record Evidence(String block, String lineKey) {
	}

	/** True only for the type "keeper". */
	public boolean keeper() {
		return "keeper".equals(type);
	}

	/** Lang key for one of this notice's strings. */
	public String key(String field) {
		// Example: id "a" and field "title" give notice.ultimateskyblock.a.title.
		return "notice.ultimateskyblock." + id + "." + field;
	}
}
