/*
 * Loads the item routes from the routes.json resource into two immutable maps, one from item id to
 * its routes and one from item id to its chain depth, and answers the how and codex commands from
 * them. Both maps are built locally on each load and then assigned to volatile fields, so readers
 * never see a half-built map. The how command either opens a page for a player or writes chat
 * lines, and can walk the first route of each routed need recursively. The codex command reads the
 * team's recorded criteria for each codex advancement to count and list missing items, sorted by
 * depth.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.team.TeamState;

import org.jspecify.annotations.Nullable;

/** The item routes: how-to-obtain knowledge read from data, and the Codex listings. */
public final class Routes {
	private Routes() {
	}

	/**
	 * The text is shown as is; needs are item ids, and any need that is itself a key in the routes
	 * map gets a link, button or chain step.
	 */
	private record Route(String text, List<String> needs) {
	}

	/** Item id to routes, in the data file's order. Reloaded with datapacks. */
	private static volatile Map<String, List<Route>> routes = Map.of();

	public static void register() {
		// Loads once the server has started and again after every datapack reload, whether or not
		// the reload succeeded.
		ServerLifecycleEvents.SERVER_STARTED.register(Routes::load);
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
	}

	/**
	 * True for any id present as a key in routes.json, even one whose routes array is empty.
	 */
	public static boolean known(String item) {
		return routes.containsKey(item);
	}

	/** How the path line indents per chain step. */
	private static final String INDENT = "  ";
	private static final String BULLET = "  - ";
	/** Routes shown per item. */
	private static final int SHOWN = 3;
	/**
	 * The chain starts at depth 1, so at most six nested levels are printed below the listed
	 * routes.
	 */
	private static final int CHAIN_DEPTH = 6;

	/**
	 * How-page for one item, or the inline listing when {@code full=true}
	 * or there is no player to hand a page to.
	 */
	public static int how(CommandSourceStack source, Item item, boolean full) {
		// The namespaced id string, which is the same form the routes map and the need lists use
		// as keys.
		String id = BuiltInRegistries.ITEM.getKey(item).toString();
		List<Route> list = routes.get(id);
		// A player asking without full always gets the page, even when there are no routes;
		// howPage shows the none message itself. The console and full requests fall through to the
		// chat listing.
		if (source.getPlayer() != null && !full) {
			return howPage(source.getPlayer(), item, list);
		}
		if (list == null || list.isEmpty()) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.how_none",
					item.getDefaultInstance().getHoverName()));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.how_header",
				item.getDefaultInstance().getHoverName()), false);
		// Only the first SHOWN routes are printed; with five routes, the fourth and fifth never
		// appear.
		for (Route route : list.subList(0, Math.min(SHOWN, list.size()))) {
			source.sendSuccess(() -> Component.literal(BULLET + route.text()), false);
		}
		if (full) {
			// The item itself is marked seen first, so a need that leads back to it is not
			// expanded again.
			Set<String> seen = new HashSet<>();
			seen.add(id);
			chain(source, list.getFirst(), 1, seen);
		} else if (list.getFirst().needs().stream().anyMatch(routes::containsKey)) {
			source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.how_more")
					.withStyle(Style.EMPTY.withUnderlined(true)
							.withClickEvent(new ClickEvent.RunCommand("/skyblock how " + id + " full"))), false);
		}
		return 1;
	}

	/** The how page for an item, opened without a command source. */
	public static int howPage(net.minecraft.server.level.ServerPlayer player, Item item) {
		return howPage(player, item, routes.get(BuiltInRegistries.ITEM.getKey(item).toString()));
	}

	/** How-item page: the routes listed, each routed need gets an open button. */
	private static int howPage(net.minecraft.server.level.ServerPlayer player, Item item,
			@Nullable List<Route> list) {
		Component name = item.getDefaultInstance().getHoverName();
		List<no.garnera.ultimateskyblock.ui.page.PageButton> actions = new java.util.ArrayList<>();
		net.minecraft.network.chat.MutableComponent ways = Component.empty();
		if (list == null || list.isEmpty()) {
			ways.append(Component.translatable("message.ultimateskyblock.how_none", name));
		} else {
			int shown = Math.min(SHOWN, list.size());
			for (int i = 0; i < shown; i++) {
				// Entries are numbered from 1, with a newline before each entry after the first.
				ways.append(i == 0 ? "" : "\n").append(Component.literal((i + 1) + ". " + list.get(i).text()));
			}
			Set<String> offered = new HashSet<>();
			for (Route route : list.subList(0, shown)) {
				for (String need : route.needs()) {
					// offered.add drops needs repeated across the shown routes, and the button
					// list stops at eight; each button runs the how command for that need.
					if (routes.containsKey(need) && offered.add(need) && actions.size() < 8) {
						Item needItem = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(need));
						actions.add(Pages.half(
								Component.translatable("message.ultimateskyblock.how_need",
										needItem.getDefaultInstance().getHoverName()),
								null, "skyblock how " + need));
					}
				}
			}
		}
		// Dried ghasts also get the ferry lore line.
		if (item == net.minecraft.world.item.Items.DRIED_GHAST) {
			ways.append("\n").append(Component.translatable("lore.ultimateskyblock.ferry.how"));
		}
		Pages.open(player, "how",
				Component.translatable("message.ultimateskyblock.how_title", name),
				List.of(Pages.icon(item, ways)),
				actions, 2, "skyblock");
		// Returns 1 only when routes exist; the page is still opened when it returns 0.
		return list != null && !list.isEmpty() ? 1 : 0;
	}

	/** Inlines the first route of each routed need, one indent level deeper per step. */
	private static void chain(CommandSourceStack source, Route route, int depth, Set<String> seen) {
		if (depth > CHAIN_DEPTH) {
			return;
		}
		for (String need : route.needs()) {
			List<Route> sub = routes.get(need);
			// seen.add both tests and marks the need, so an ingredient shared by several branches
			// is printed only once anywhere in the tree, and cycles in the data end.
			if (sub == null || sub.isEmpty() || !seen.add(need)) {
				continue;
			}
			Item item = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(need));
			// Depth 1 gives two spaces and depth 2 gives four, so each step sits one level deeper.
			String indent = INDENT.repeat(depth);
			source.sendSuccess(() -> Component.literal(indent + "<- ")
					.append(item.getDefaultInstance().getHoverName())
					.append(Component.literal(": " + sub.getFirst().text())), false);
			chain(source, sub.getFirst(), depth + 1, seen);
		}
	}

	/** Missing items listed per category; the rest are only counted. */
	private static final int CODEX_LISTED = 40;

	/** Codex overview, or one category's missing items. */
	public static int codex(CommandSourceStack source, @Nullable String category) {
		MinecraftServer server = source.getServer();
		TeamState team = TeamState.get(server);
		// Only advancements in the ultimateskyblock namespace that Progress.codexCategory maps to
		// a category count; sorting by path keeps the listing order stable.
		List<AdvancementHolder> categories = server.getAdvancements().getAllAdvancements().stream()
				.filter(h -> h.id().getNamespace().equals("ultimateskyblock")
						&& Progress.codexCategory(h.id().getPath()) != null)
				.sorted(Comparator.comparing(h -> h.id().getPath()))
				.toList();
		if (category == null) {
			int total = 0;
			// The header's found count comes from the team's distinct codex set, while each
			// category row counts criteria recorded for that advancement, so the two can differ.
			int found = team.distinct("codex").size();
			for (AdvancementHolder holder : categories) {
				total += holder.value().criteria().size();
			}
			// Copied into a final local because the message lambda cannot capture the changing
			// total.
			int all = total;
			source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.codex_header", found, all), false);
			for (AdvancementHolder holder : categories) {
				String name = Progress.codexCategory(holder.id().getPath());
				int have = collected(team, holder).size();
				int size = holder.value().criteria().size();
				source.sendSuccess(() -> Component.literal("  ").append(RewardService.title(holder))
						.append(Component.literal(": " + have + "/" + size + " "))
						.append(Component.translatable("message.ultimateskyblock.codex_open")
								.withStyle(Style.EMPTY.withUnderlined(true)
										.withClickEvent(new ClickEvent.RunCommand("/skyblock codex " + name)))), false);
			}
			return 1;
		}
		// The first advancement whose category name equals the argument wins; an unmatched name
		// returns 0 with a failure message.
		AdvancementHolder holder = categories.stream()
				.filter(h -> category.equals(Progress.codexCategory(h.id().getPath())))
				.findFirst().orElse(null);
		if (holder == null) {
			source.sendFailure(Component.translatable("message.ultimateskyblock.codex_unknown", category));
			return 0;
		}
		Set<String> have = collected(team, holder);
		List<String> missing = new java.util.ArrayList<>();
		for (String item : holder.value().criteria().keySet()) {
			if (!have.contains(item)) {
				missing.add(item);
			}
		}
		// Items with no depth sort last; the sort is stable, so items at equal depth keep their
		// criteria order.
		missing.sort(Comparator.comparingInt(Routes::depth));
		source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.codex_missing",
				RewardService.title(holder), missing.size()), false);
		for (String item : missing.subList(0, Math.min(CODEX_LISTED, missing.size()))) {
			Item value = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(item));
			net.minecraft.network.chat.MutableComponent line = Component.literal("  ")
					.append(value.getDefaultInstance().getHoverName());
			if (routes.containsKey(item)) {
				line.append(Component.literal(" "))
						.append(Component.translatable("message.ultimateskyblock.codex_how")
								.withStyle(Style.EMPTY.withUnderlined(true)
										.withClickEvent(new ClickEvent.RunCommand("/skyblock how " + item))));
			}
			source.sendSuccess(() -> line, false);
		}
		// For example, 55 missing items list 40 lines, and this line reports the other 15.
		if (missing.size() > CODEX_LISTED) {
			int more = missing.size() - CODEX_LISTED;
			source.sendSuccess(() -> Component.translatable("message.ultimateskyblock.codex_more", more), false);
		}
		return 1;
	}

	/**
	 * Team criteria keys have the form of the advancement id, a hash sign, then the criterion
	 * name; for holder id A the key A#B yields B.
	 */
	private static Set<String> collected(TeamState team, AdvancementHolder holder) {
		Set<String> have = new HashSet<>();
		String prefix = holder.id() + "#";
		for (String key : team.criteria()) {
			if (key.startsWith(prefix)) {
				have.add(key.substring(prefix.length()));
			}
		}
		return have;
	}

	/**
	 * The team's unfinished Codex items with the lowest routes depth first,
	 * ties by id, at most {@code count}.
	 */
	public static List<String> shallowestMissing(MinecraftServer server, int count) {
		// Uses the team's distinct codex set, not the per-advancement criteria that the codex
		// command counts.
		Set<String> have = TeamState.get(server).distinct("codex");
		List<String> missing = new java.util.ArrayList<>();
		for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
			if (!holder.id().getNamespace().equals("ultimateskyblock")
					|| Progress.codexCategory(holder.id().getPath()) == null) {
				continue;
			}
			for (String item : holder.value().criteria().keySet()) {
				// Only items listed in the routes data count.
				if (!have.contains(item) && DEPTHS.containsKey(item)) {
					missing.add(item);
				}
			}
		}
		// Ties are broken by id in natural order, so two items at depth 2 come out in alphabetical
		// order.
		missing.sort(Comparator.comparingInt(Routes::depth).thenComparing(Comparator.naturalOrder()));
		// A count larger than the list returns every missing item; the result is a view over the
		// local list.
		return missing.subList(0, Math.min(count, missing.size()));
	}

	private static int depth(String item) {
		Integer depth = DEPTHS.get(item);
		// An item that is absent maps to Integer.MAX_VALUE, so it sorts after every item that has
		// a depth.
		return depth == null ? Integer.MAX_VALUE : depth;
	}

	/** Item id to its routes-chain depth ("depth" in routes.json). */
	private static volatile Map<String, Integer> DEPTHS = Map.of();

	private static void load(MinecraftServer server) {
		Map<String, List<Route>> loaded = new HashMap<>();
		Map<String, Integer> depths = new HashMap<>();
		server.getResourceManager()
				.getResource(net.minecraft.resources.Identifier.fromNamespaceAndPath("ultimateskyblock", "routes.json"))
				.ifPresentOrElse(resource -> {
					try (Reader reader = resource.openAsReader()) {
						// Each top-level key is an item id whose object holds a routes array; each
						// route needs a text string and a needs array, and depth is optional.
						JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
						for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
							JsonObject item = entry.getValue().getAsJsonObject();
							List<Route> list = new java.util.ArrayList<>();
							for (JsonElement r : item.getAsJsonArray("routes")) {
								JsonObject route = r.getAsJsonObject();
								List<String> needs = new java.util.ArrayList<>();
								route.getAsJsonArray("needs").forEach(n -> needs.add(n.getAsString()));
								list.add(new Route(route.get("text").getAsString(), List.copyOf(needs)));
							}
							loaded.put(entry.getKey(), List.copyOf(list));
							// Items without a depth field are still put into the depth map, at
							// MAX_VALUE, so shallowestMissing accepts them and sorts them last.
							depths.put(entry.getKey(), item.has("depth")
									? item.get("depth").getAsInt() : Integer.MAX_VALUE);
						}
					} catch (IOException | RuntimeException e) {
						UltimateSkyblock.LOGGER.error("Could not read routes.json", e);
					}
				}, () -> UltimateSkyblock.LOGGER.warn("No routes.json: /skyblock how has nothing to say"));
		// Both assignments happen after parsing, even when the resource is missing, which leaves
		// empty maps.
		routes = Map.copyOf(loaded);
		DEPTHS = Map.copyOf(depths);
		UltimateSkyblock.LOGGER.info("Loaded routes for {} items", loaded.size());
	}
}
