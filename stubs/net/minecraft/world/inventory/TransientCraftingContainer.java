// Stand-in for Minecraft's net.minecraft.world.inventory.TransientCraftingContainer: a crafting grid that tells its menu
// of each change.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.CraftingInput;

public class TransientCraftingContainer extends SimpleContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override
    public void setChanged() {
        if (menu != null) menu.slotsChanged(this);
    }

    /** The grid as a recipe's input. */
    public CraftingInput asCraftInput() {
        return CraftingInput.of(width, height, getItems());
    }
}
