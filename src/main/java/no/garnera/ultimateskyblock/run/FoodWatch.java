package no.garnera.ultimateskyblock.run;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;

/**
 * Food statistics for telemetry: healing counted in whole points, and food eaten weighted by the points each item
 * restores.
 */
public final class FoodWatch {

	/**
	 * Food points per item, by item id. Bare ids are vanilla; namespaced entries are this mod's own.
	 */
	private static final Map<String, Integer> POINTS = Map.ofEntries(
			Map.entry("apple", 4), Map.entry("baked_potato", 5), Map.entry("beef", 3), Map.entry("beetroot", 1),
			Map.entry("beetroot_soup", 6), Map.entry("bread", 5), Map.entry("carrot", 3), Map.entry("chicken", 2),
			Map.entry("chorus_fruit", 4), Map.entry("cod", 2), Map.entry("cooked_beef", 8),
			Map.entry("cooked_chicken", 6), Map.entry("cooked_cod", 5), Map.entry("cooked_mutton", 6),
			Map.entry("cooked_porkchop", 8), Map.entry("cooked_rabbit", 5), Map.entry("cooked_salmon", 6),
			Map.entry("cookie", 2), Map.entry("dried_kelp", 1), Map.entry("enchanted_golden_apple", 4),
			Map.entry("golden_apple", 4), Map.entry("golden_carrot", 6), Map.entry("honey_bottle", 6),
			Map.entry("melon_slice", 2), Map.entry("mushroom_stew", 6), Map.entry("mutton", 2),
			Map.entry("poisonous_potato", 2), Map.entry("porkchop", 3), Map.entry("potato", 1),
			Map.entry("pufferfish", 1), Map.entry("pumpkin_pie", 8), Map.entry("rabbit", 3),
			Map.entry("rabbit_stew", 10), Map.entry("rotten_flesh", 4), Map.entry("salmon", 2),
			Map.entry("spider_eye", 2), Map.entry("suspicious_stew", 6), Map.entry("sweet_berries", 2),
			Map.entry("glow_berries", 2), Map.entry("tropical_fish", 1),
			Map.entry("ultimateskyblock:voidling", 1), Map.entry("ultimateskyblock:void_fillet", 5));

	/** Healing not yet a whole point, per player. */
	private static final Map<ServerPlayer, float[]> FRACTION = new WeakHashMap<>();

	private FoodWatch() {
	}

	/**
	 * Counts healing toward {@code food.healed} in whole points, carrying the fraction per player.
	 */
	public static void healed(ServerPlayer player, float gain) {
		if (gain <= 0 || !Telemetry.counting(player.level().getServer())) return;
		// The map holds players weakly, so a player who leaves drops their fraction with them.
		float[] held = FRACTION.computeIfAbsent(player, p -> new float[1]);
		held[0] += gain;
		// The cast rounds down: 0.4 then 0.7 holds 1.1, counts 1 and carries 0.1.
		int whole = (int) held[0];
		if (whole > 0) {
			held[0] -= whole;
			Telemetry.count(player.level().getServer(), player, "food.healed", whole);
		}
	}

	/** Food points the player has eaten, from the item-used statistics. */
	public static int eaten(ServerPlayer player) {
		int points = 0;
		for (var entry : POINTS.entrySet()) {
			// Bare keys get the "minecraft:" namespace; keys with a colon are parsed as written.
			Identifier id = Identifier.parse(entry.getKey().contains(":") ? entry.getKey() : "minecraft:" + entry.getKey());
			Item item = BuiltInRegistries.ITEM.getValue(id);
			// An id that resolves to no item is skipped rather than failing the whole sum.
			if (item == null) continue;
			// Uses of an item times its points: 3 breads at 5 give 15.
			points += player.getStats().getValue(Stats.ITEM_USED.get(item)) * entry.getValue();
		}
		return points;
	}
}
