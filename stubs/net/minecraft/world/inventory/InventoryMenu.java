// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the menu of a player's own inventory, laid out as
// the game's: the 2x2 crafting result (slot 0) and grid (1-4), the armour (5-8, head to feet), the main rows (9-35),
// the hotbar (36-44) and the off hand (45). Each change to the grid finds the recipe it makes; closing the menu gives
// back the grid and the carried stack.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class InventoryMenu extends PlainMenu {
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) {
            EquipmentSlot worn = ARMOUR[i];
            // The inventory keeps the armour at 36-39, feet first.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
                    return equippable != null && equippable.slot() == worn;
                }
            });
        }
        addInventorySlots(inventory, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == craftSlots && owner.level() instanceof ServerLevel server) {
            CraftingMenu.slotChangedCraftingGrid(this, server, owner, craftSlots, resultSlots, null);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) clearContainer(player, craftSlots);
    }

    /** The stand-in has no client to sync to. */
    public void sendAllDataToRemote() {
    }
}
