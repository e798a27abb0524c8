// Stand-in for Minecraft's net.minecraft.stats.ServerRecipeBook: the recipes a player knows.
package net.minecraft.stats;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Keeps known recipe keys in an insertion-ordered set, and nothing more.
 */
public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new LinkedHashSet<>();

    public ServerRecipeBook() {
    }

    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }

    public void add(ResourceKey<Recipe<?>> recipe) {
        known.add(recipe);
    }

    public void remove(ResourceKey<Recipe<?>> recipe) {
        known.remove(recipe);
    }
}
