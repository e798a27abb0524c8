// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CraftingScreen: the crafting table's screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

public class CraftingScreen extends AbstractRecipeBookScreen<CraftingMenu> {
    public CraftingScreen(CraftingMenu menu, Inventory inventory, Component title) {
        // The game also moves the title label to x 29, but here it stays at 8.
        super(menu, new RecipeBookComponent<>(), inventory, title);
    }
}
