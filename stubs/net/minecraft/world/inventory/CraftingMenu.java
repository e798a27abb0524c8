// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: the crafting table's menu, named by the mod's mixin only.
package net.minecraft.world.inventory;

public abstract class CraftingMenu extends AbstractContainerMenu {
    protected CraftingMenu(int containerId) {
        super(null, containerId);
    }
}
