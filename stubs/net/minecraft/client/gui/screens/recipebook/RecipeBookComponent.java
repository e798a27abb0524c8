// Stand-in for Minecraft's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent: the recipe book panel (open or closed).
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecipeBookComponent<T extends AbstractContainerMenu> {
    private boolean visible;

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
