/*
 * Mixin-generated getters for a recipe-book screen's private recipe book component and its
 * too-narrow flag, letting other code read the book's state without reflection.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a recipe-book screen's book and width state. */
@Mixin(AbstractRecipeBookScreen.class)
public interface AbstractRecipeBookScreenAccessor {
    @Accessor("recipeBookComponent")
    RecipeBookComponent<?> ultimateskyblock$recipeBook();

    @Accessor("widthTooNarrow")
    boolean ultimateskyblock$widthTooNarrow();
}
