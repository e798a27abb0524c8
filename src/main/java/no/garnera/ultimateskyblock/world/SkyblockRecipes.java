package no.garnera.ultimateskyblock.world;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Recipes in this mod's namespace craft only on skyblock servers, and gated ones only while their
 * predicate holds. The sets are collected from the server's recipe manager on server start, after
 * each datapack reload and whenever a gate changes.
 */
public final class SkyblockRecipes {

    private SkyblockRecipes() {
    }

    // the recipes in this mod's namespace, recollected on start and datapack reload.
	private static volatile Set<Recipe<?>> ours = Set.of();
	// recipes open only while their predicate holds.
	private static final Map<Identifier, Predicate<MinecraftServer>> GATES = new ConcurrentHashMap<>();
	/**
	 * Built from GATES on each collect, so a gate added before any server starts applies once one
	 * does.
	 */
	private static volatile Map<Recipe<?>, Predicate<MinecraftServer>> gated = Map.of();
	// the server last collected from, so a gate change can recollect; null once it stopped.
	private static volatile @Nullable MinecraftServer collected;

	public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(SkyblockRecipes::collect);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> collect(server));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> collected = null);
	}

	/**
	 * Holds the sets only for recipes the manager has now; a gate whose id is absent has no
	 * effect.
	 */
	private static void collect(MinecraftServer server) {
        // identity semantics: recipes are matched by instance, not by equals.
        Set<Recipe<?>> collected = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            if (holder.id().identifier().getNamespace().equals("ultimateskyblock")) collected.add(holder.value());
		    }
		// Keyed by instance, like ours, since allowed receives the recipe object.
		Map<Recipe<?>, Predicate<MinecraftServer>> conditions = new IdentityHashMap<>();
		for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
			Predicate<MinecraftServer> condition = GATES.get(holder.id().identifier());
			if (condition != null) conditions.put(holder.value(), condition);
		}
		gated = conditions;
		// The two fields are written one after another, so a reader in between may see the new
		// gates with the old set.
		ours = collected;
		SkyblockRecipes.collected = server;
	}

	/**
     * Opens the recipe only while the predicate holds, tested at craft time; replaces any earlier
     * gate for it.
     */
    public static void gate(Identifier recipeId, Predicate<MinecraftServer> condition) {
		GATES.put(recipeId, condition);
		refresh();
	}

	/**
     * Removes the recipe's gate.
     */
    public static void ungate(Identifier recipeId) {
		GATES.remove(recipeId);
		refresh();
	}

	private static void refresh() {
		MinecraftServer server = collected;
		// With no server running, gate changes only update GATES until the next collect.
		if (server != null) collect(server);
	}

	/**
     * Whether the recipe has a gate.
     */
    public static boolean gated(Identifier recipeId) {
		return GATES.containsKey(recipeId);
	}

	/**
     * Whether the recipe may be crafted in this level: other namespaces always, ours only on a
     * skyblock server and while any gate on it is open.
     */
    public static boolean allowed(Recipe<?> recipe, Level level) {
        // Recipes outside the mod's namespace are never restricted.
        if (!ours.contains(recipe)) return true;
		if (!(level instanceof ServerLevel serverLevel) || !SkyblockState.isSkyblock(serverLevel.getServer()))
            return false;
		MinecraftServer server = serverLevel.getServer();
		Predicate<MinecraftServer> condition = gated.get(recipe);
		// The predicate runs on every craft check, so it should be cheap.
		return condition == null || condition.test(server);
	}
}
