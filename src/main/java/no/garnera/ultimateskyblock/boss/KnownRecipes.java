package no.garnera.ultimateskyblock.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Recipe-book gate. A known-only recipe may only be crafted once the player
 * has it in their recipe book. Each boss's recipes are a plain view over its
 * {@link Bosses.Def}; the set of known-only recipes comes from {@link Bosses}.
 */
public final class KnownRecipes {
    private KnownRecipes() {
    }

    /** True if this recipe is one only a boss teaches. */
    public static boolean knownOnly(RecipeHolder<?> recipe) {
        return Bosses.knownOnly().contains(recipe.id().identifier());
    }

    /** True if the player may craft this recipe (it's open, or it's in their recipe book). */
    public static boolean allowed(ServerPlayer player, RecipeHolder<?> recipe) {
        // Open recipes pass without a recipe-book lookup; only known-only recipes need the book
        // entry.
        return !knownOnly(recipe) || player.getRecipeBook().contains(recipe.id());
    }

    /** True if the player holds every recipe the boss teaches. */
    public static boolean knows(ServerPlayer player, Bosses.Def def) {
        List<Identifier> ids = def.recipeIds();
        // A boss that teaches no recipes is never known, so an empty list cannot count as fully
        // learned.
        if (ids.isEmpty()) return false;
        for (Identifier id : ids) {
            if (!player.getRecipeBook().contains(ResourceKey.create(Registries.RECIPE, id))) return false;
        }
        return true;
    }

    /** Teach the boss's recipes into the player's book and return the ones found. */
    public static List<RecipeHolder<?>> teach(ServerPlayer player, Bosses.Def def) {
        List<RecipeHolder<?>> found = new ArrayList<>();
        for (Identifier id : def.recipeIds()) {
            ResourceKey<Recipe<?>> key =
                    ResourceKey.create(Registries.RECIPE, id);
            // Recipe ids the server has no recipe for are skipped, so the returned list can be
            // shorter than the boss's list.
            player.level().getServer().getRecipeManager().byKey(key).ifPresent(found::add);
        }
        // Nothing is awarded when no recipe was found, and the caller can tell by the empty
        // result.
        if (!found.isEmpty()) player.awardRecipes(found);
        return found;
    }
}
