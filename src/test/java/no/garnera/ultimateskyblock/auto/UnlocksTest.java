/*
 * Registers the mod's blocks, items, recipe gate and unlocks, then starts a server on a temporary
 * world. It finds the crafting recipe that matches a copper ingot beside a hopper.
 * SkyblockRecipes.allowed must refuse that recipe in a fresh world and permit it once the hall
 * state lists the workroom as restored.
 */
package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.world.SkyblockRecipes;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards a gated recipe: the copper hopper's shipped recipe crafts only once the workroom is mended. */
class UnlocksTest {

    @TempDir
    Path world;

    @Test
    void theCopperHopperRecipeIsAllowedOnceTheWorkroomIsMended() {
        // Every registration comes before the server is built and started, so the loaded recipe
        // data can find the mod's content and gate.
        ModBlocks.register();
        ModItems.register();
        MinecraftServer server = new MinecraftServer(world);
        SkyblockRecipes.register();
        Unlocks.register();
        server.startServer();
        // The world counts as having its island placed at the origin.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // The grid is two wide and one high, with the ingot on the left and the hopper on the
        // right.
        CraftingInput grid = CraftingInput.of(2, 1, List.of(new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.HOPPER)));
        // orElseThrow fails the test if no crafting recipe matches the grid.
        RecipeHolder<CraftingRecipe> recipe = server.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, grid, server.overworld()).orElseThrow();
        // The recipe that matches is the one Unlocks ties to COPPER_HOPPER.
        assertEquals(Unlocks.Piece.COPPER_HOPPER.recipeId(), recipe.id().identifier());
        // In a fresh world the recipe is refused.
        assertFalse(SkyblockRecipes.allowed(recipe.value(), server.overworld()));
        // update swaps the hall data for a copy that has the workroom among its restored rooms.
        HallState.get(server).update(data -> data.withRestored(List.of("workroom")));
        assertTrue(SkyblockRecipes.allowed(recipe.value(), server.overworld()));
    }
}
