package no.garnera.ultimateskyblock.auto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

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
        MinecraftServer server = new MinecraftServer(world);
        Identifier id = Unlocks.Piece.COPPER_HOPPER.recipeId();
        assertTrue(server.getResourceManager().getResource(id.withPrefix("recipe/").withSuffix(".json")).isPresent());
        // The stand-in reads no recipe files, so the shipped recipe is added under its id as loading does.
        CraftingRecipe recipe = new CraftingRecipe() {
            @Override public boolean matches(CraftingInput input, Level level) { return true; }
            @Override public ItemStack assemble(CraftingInput input) { return ItemStack.EMPTY; }
            @Override public PlacementInfo placementInfo() { return null; }
        };
        server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        SkyblockRecipes.register();
        Unlocks.register();
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        assertFalse(SkyblockRecipes.allowed(recipe, server.overworld()));
        HallState.get(server).update(data -> data.withRestored(List.of("workroom")));
        assertTrue(SkyblockRecipes.allowed(recipe, server.overworld()));
    }
}
