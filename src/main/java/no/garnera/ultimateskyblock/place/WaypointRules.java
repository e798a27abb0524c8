package no.garnera.ultimateskyblock.place;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Waypoints' pure decisions, with no Minecraft types: stable ids derived from the
 * mirror id, and the sync plan that refuses additions past {@link #MAX_PER_VIEWER}.
 */
public final class WaypointRules {

	public static final int MAX_PER_VIEWER = 16;

	public enum Op { ADD, MOVE, REMOVE, REFUSE }

	private WaypointRules() {}

	/** The stable identity for a signal-mirror id ({@code kind/something}). */
	public static UUID uuid(String id) {
		// Name-based UUIDs give the same id the same UUID on every run.
		return UUID.nameUUIDFromBytes(("ultimateskyblock:waypoint/" + id).getBytes(StandardCharsets.UTF_8));
	}

	/** The kind portion of a mirror id: the part before the first slash, or the whole id. */
	public static String kind(String id) {
		int slash = id.indexOf('/');
		// Example: "portal/north" gives "portal"; "portal" stays "portal".
		return slash < 0 ? id : id.substring(0, slash);
	}

	/**
	 * The sync plan: an id that existed before is MOVE if it still exists, else REMOVE;
	 * a new id is ADD, or REFUSE once {@code held} maps it to {@link #MAX_PER_VIEWER} or more.
	 */
	public static Map<UUID, Op> plan(Set<UUID> before, Set<UUID> after, Map<UUID, Integer> held) {
		Map<UUID, Op> out = new HashMap<>();
		// Ids already held are only moved or removed, never refused.
		for (UUID v : before) out.put(v, after.contains(v) ? Op.MOVE : Op.REMOVE);
		Set<UUID> fresh = new HashSet<>(after);
		fresh.removeAll(before);
		for (UUID v : fresh) {
			// An id missing from held counts as 0; 16 or more is refused.
			out.put(v, held.getOrDefault(v, 0) >= MAX_PER_VIEWER ? Op.REFUSE : Op.ADD);
		}
		return out;
	}
}
