/*
 * Holds the skill xp tables and the accessors the rest of the mod reads them through. load
 * rebuilds the tables on server start and after each data-pack reload, parsing every skill_sources
 * JSON whose file name is a skill id. It fills local maps first and assigns the static fields only
 * after all files are read. Block lookups key on the Block, not its state; block() alone also
 * filters by growth age and leaf persistence. Kill xp scales the mob's own xp by a per-mob factor,
 * multiplies elites, and caps the result.
 */
package no.garnera.ultimateskyblock.skill;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

/**
 * The skill xp sources, loaded from the skill_sources resources: one JSON per skill, with
 * block entries matched by id or tag (a block keeps its first entry), the catch category
 * xp map, and named flat-xp numbers, including the kill xp settings.
 */
public final class SkillSources {
	/**
	 * The entity tag of elite variants, whose kill xp is multiplied.
	 */
	public static final String ELITE_TAG = "ultimateskyblock.elite";

	/**
	 * Tool and mature are false when the entry omits them.
	 */
	public record BlockSource(Skill skill, int xp, boolean tool, boolean mature) {}

	/**
	 * Empty until the first load; load only replaces these maps as a whole and never mutates them
	 * in place.
	 */
	private static Map<Block, BlockSource> blocks = Map.of();
	private static Map<String, Integer> catches = Map.of();
	private static int breeding;
	private static int treeGrown;
	private static int firstTree;
	private static int plantedRipe;
	private static int firstHarvest;
	private static int firstBreeding;
	private static int perMobXp;
	/**
	 * Before any load, perMobXp and maxMobXp are 0, so killXp returns 0; eliteFactor starts at 1.
	 */
	private static int eliteFactor = 1;
	private static int maxMobXp;

	private SkillSources() {}

	public static void register() {
		// The reload's success flag is ignored, so the tables are reloaded even after a failed
		// reload.
		ServerLifecycleEvents.SERVER_STARTED.register(SkillSources::load);
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, mgr, success) -> load(s));
	}

	/**
	 * The block's skill source — null when it teaches nothing (or is not grown).
	 */
	public static @Nullable BlockSource block(final BlockState state) {
		// For example, a mature entry at age 3 of a maximum 7 yields null and at age 7 yields the
		// entry; a block with no age property counts as grown.
		final BlockSource source = blocks.get(state.getBlock());
		// Mature entries count only when fully grown; persistent (placed) leaves never count.
		return source == null || (!source.mature() || fullyGrown(state))
				&& (!state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT))
						? source : null;
	}

	/**
	 * Unlike block(), this ignores ripeness and persistence, so an unripe crop or placed leaves
	 * still report their skill.
	 */
	public static @Nullable Skill skillOf(final BlockState state) {
		final BlockSource source = blocks.get(state.getBlock());
		return source == null ? null : source.skill();
	}

	/**
	 * True for any mapped block, whatever its age or persistence.
	 */
	public static boolean teaches(final BlockState state) {
		return blocks.containsKey(state.getBlock());
	}

	/**
	 * Whether the block is a farming source that only counts when fully grown.
	 */
	public static boolean ripens(final BlockState state) {
		final BlockSource source = blocks.get(state.getBlock());
		return source != null && source.skill() == Skill.FARMING && source.mature();
	}

	/**
	 * A mature farming block with no age property counts as ripe.
	 */
	public static boolean ripe(final BlockState state) {
		return ripens(state) && fullyGrown(state);
	}

	/**
	 * Categories not named in any file earn 0.
	 */
	public static int catchXp(final String category) {
		return catches.getOrDefault(category, 0);
	}

	public static int breedingXp() {
		return breeding;
	}

	public static int treeGrownXp() {
		return treeGrown;
	}

	public static int firstTreeXp() {
		return firstTree;
	}

	public static int plantedRipeXp() {
		return plantedRipe;
	}

	public static int firstHarvestXp() {
		return firstHarvest;
	}

	public static int firstBreedingXp() {
		return firstBreeding;
	}

	/**
	 * Negative mob xp is clamped to 0 before the cap; with the defaults 8 and 2000, mob xp 5 gives
	 * 40 and 300 gives 2000.
	 */
	public static int killXp(final int mobXp) {
		return Math.min(maxMobXp, perMobXp * Math.max(0, mobXp));
	}

	public static int killXp(final Entity victim, final int mobXp) {
		// The elite factor is floored at 1, so a zero or negative setting cannot cancel kill xp;
		// for example, elite 3, per-mob 8 and mob xp 10 give 240.
		final int factor = victim.entityTags().contains(ELITE_TAG) ? Math.max(1, eliteFactor) : 1;
		return Math.min(maxMobXp, perMobXp * factor * Math.max(0, mobXp));
	}

	/**
	 * Uses the first integer property named age and compares it to its highest possible value;
	 * states without such a property count as grown.
	 */
	private static boolean fullyGrown(final BlockState state) {
		for (final Property<?> property : state.getProperties()) {
			if (property instanceof final IntegerProperty age
					&& "age".equals(property.getName())) {
				final int max = age.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
				return state.getValue(age) == max;
			}
		}
		return true;
	}

	private static void load(final MinecraftServer server) {
		final Map<Block, BlockSource> loadedBlocks = new HashMap<>();
		final Map<String, Integer> loadedCatches = new HashMap<>();
		// Seeds the three kill settings so the unboxing reads below always find a value; a mutable
		// copy is needed because Map.of cannot be written to.
		final Map<String, Integer> numbers = new HashMap<>(Map.of("per_mob_xp", 8, "max", 2000, "elite", 1));
		final String prefix = "skill_sources/";
		server.getResourceManager().listResources("skill_sources", id -> id.getPath().endsWith(".json"))
				.forEach((id, resource) -> {
					final String name = id.getPath().substring(prefix.length(),
							id.getPath().length() - ".json".length());
					final Skill skill = Skill.byId(name);
					if (skill == null) {
						UltimateSkyblock.LOGGER.error("Skill source {} names no skill", id);
						return;
					}
					// A failure in one file is logged and that file is skipped, but entries it had
					// already added stay in the maps.
					try (final Reader reader = resource.openAsReader()) {
						final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
						if (json.has("blocks")) {
							for (final com.google.gson.JsonElement element : json.getAsJsonArray("blocks")) {
								final JsonObject entry = element.getAsJsonObject();
								// match and xp are required; a missing one throws, and the catch
								// below handles it.
								final String match = entry.get("match").getAsString();
								final BlockSource source = new BlockSource(skill, entry.get("xp").getAsInt(),
										entry.has("tool") && entry.get("tool").getAsBoolean(),
										entry.has("mature") && entry.get("mature").getAsBoolean());
								// A leading # names a block tag; anything else is a single block
								// id.
								if (match.startsWith("#")) {
									final net.minecraft.tags.TagKey<Block> tag = net.minecraft.tags.TagKey.create(
											net.minecraft.core.registries.Registries.BLOCK,
											net.minecraft.resources.Identifier.parse(match.substring(1)));
									for (final Holder<Block> holder : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
										// putIfAbsent keeps the first entry each block receives,
										// across tags, ids and files, so later matches for the
										// same block are ignored.
										loadedBlocks.putIfAbsent(holder.value(), source);
									}
								} else {
									loadedBlocks.putIfAbsent(
											BuiltInRegistries.BLOCK
													.getValue(net.minecraft.resources.Identifier.parse(match)),
											source);
								}
							}
						}
						if (json.has("catches")) {
							// A category set in more than one file keeps the value read last.
							json.getAsJsonObject("catches").entrySet()
									.forEach(e -> loadedCatches.put(e.getKey(), e.getValue().getAsInt()));
						}
						// Every top-level numeric field in any file becomes a named number; all
						// skills share one namespace, so a key read later replaces an earlier one.
						json.entrySet().forEach(e -> {
							if (e.getValue().isJsonPrimitive()
									&& e.getValue().getAsJsonPrimitive().isNumber()) {
								numbers.put(e.getKey(), e.getValue().getAsInt());
							}
						});
					} catch (final IOException | RuntimeException e) {
						UltimateSkyblock.LOGGER.error("Could not load skill source {}", id, e);
					}
				});
		// Assigned only after every file is processed, so lookups made during loading still see
		// the previous tables.
		blocks = loadedBlocks;
		catches = loadedCatches;
		breeding = numbers.getOrDefault("breeding", 0);
		treeGrown = numbers.getOrDefault("tree_grown", 0);
		firstTree = numbers.getOrDefault("first_tree", 0);
		plantedRipe = numbers.getOrDefault("planted_ripe", 0);
		firstHarvest = numbers.getOrDefault("first_harvest", 0);
		firstBreeding = numbers.getOrDefault("first_breeding", 0);
		// These three keys were seeded above, so these reads cannot unbox null.
		perMobXp = numbers.get("per_mob_xp");
		eliteFactor = numbers.get("elite");
		maxMobXp = numbers.get("max");
		UltimateSkyblock.LOGGER.info("Loaded skill sources: {} blocks, {} catch kinds",
				loadedBlocks.size(), loadedCatches.size());
	}
}
