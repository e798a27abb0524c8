// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: a vanilla container block entity with 9 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 9-slot container read as a 3x3 crafting grid; createMenu gives null here, unlike Minecraft's
 * crafter menu.
 */
public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    public CrafterBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CRAFTER, pos, state, 9);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.crafter");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return null;
    }

    /** The 3x3 grid as a crafting input. */
    public net.minecraft.world.item.crafting.CraftingInput asCraftInput() {
        return net.minecraft.world.item.crafting.CraftingInput.of(3, 3, getItems());
    }
}
