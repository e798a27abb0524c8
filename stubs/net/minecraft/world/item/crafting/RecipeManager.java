// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes, found by id or by input.
// A data pack (re)load reads data/<namespace>/recipe/<path>.json (the types the shipped files use: crafting_shapeless)
// on top of the vanilla cooking recipes the mod's jobs look up; a file that does not read is reported and left out.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
    }

    /** Adds (or replaces) a recipe, as loading a recipe file does. */
    public void add(RecipeHolder<?> recipe) {
        recipes.put(recipe.id(), recipe);
    }

    /** A data pack (re)load: the vanilla cooking recipes, then every recipe file, in place of the old ones. */
    public void reload(ResourceManager resources) {
        recipes.clear();
        vanilla();
        resources.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = file.withPath(file.getPath().substring("recipe/".length(), file.getPath().length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), parse(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (IOException | RuntimeException e) {
                System.err.println("[stand-in] couldn't load recipe " + id + ": " + e.getMessage());
            }
        });
    }

    /** "crafting_shapeless": "ingredients" (item ids) and "result" (id, count, components). */
    private static Recipe<?> parse(JsonObject json) {
        String type = Identifier.parse(json.get("type").getAsString()).getPath();
        if (!type.equals("crafting_shapeless")) throw new IllegalArgumentException("recipe type " + type + " is not read by the stand-in");
        List<Ingredient> ingredients = new ArrayList<>();
        // Entries must be plain item ids here, and any number of them is read. The game also takes
        // tags and lists, and needs 1 to 9 entries.
        for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.of(item(e.getAsString())));
        return new ShapelessRecipe(ItemStack.CODEC.parse(JsonOps.INSTANCE, json.get("result")).getOrThrow(), ingredients);
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }

    /** The vanilla cooking recipes the mod's jobs look up (the game's own data pack holds them all). */
    private void vanilla() {
        vanilla("stone", new SmeltingRecipe(Ingredient.of(Items.COBBLESTONE), new ItemStack(Items.STONE), 0.1F, 200));
        vanilla("glass", new SmeltingRecipe(Ingredient.of(Items.SAND), new ItemStack(Items.GLASS), 0.1F, 200));
        vanilla("terracotta", new SmeltingRecipe(Ingredient.of(Items.CLAY), new ItemStack(Items.TERRACOTTA), 0.35F, 200));
        vanilla("copper_ingot", new SmeltingRecipe(Ingredient.of(Items.RAW_COPPER), new ItemStack(Items.COPPER_INGOT), 0.7F, 200));
        vanilla("cooked_cod", new SmeltingRecipe(Ingredient.of(Items.COD), new ItemStack(Items.COOKED_COD), 0.35F, 200));
        vanilla("cooked_cod_from_smoking", new SmokingRecipe(Ingredient.of(Items.COD), new ItemStack(Items.COOKED_COD), 0.35F, 100));
        vanilla("cooked_cod_from_campfire_cooking", new CampfireCookingRecipe(Ingredient.of(Items.COD), new ItemStack(Items.COOKED_COD), 0.35F, 600));
    }

    private void vanilla(String name, Recipe<?> recipe) {
        add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(name)), recipe));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(recipes.values());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /**
     * The recipe of the type the input makes, the hinted one first (a crafting grid hints its last recipe). Every
     * lookup by input returns through this method, the one a mixin on "getRecipeFor" without a descriptor takes.
     */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level, @Nullable RecipeHolder<T> hint) {
        // An empty input is still tried against every recipe in this stub, while the game finds no
        // recipe for an empty input.
        if (hint != null && hint.value().getType() == type && hint.value().matches(input, level)) return Optional.of(hint);
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }

    /** The recipe of the type the input makes, with no hint: the lookup with a remembered recipe, given none. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level) {
        return getRecipeFor(type, input, level, null);
    }

    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, @Nullable Level level);
    }
}
