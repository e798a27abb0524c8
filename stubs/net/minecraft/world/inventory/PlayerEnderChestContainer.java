// Stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer: a player's 27-slot ender chest.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
