// Stand-in for Minecraft's net.minecraft.world.inventory.EnchantmentMenu: the enchanting table's menu: the item (slot 0),
// lapis (1) and the player's inventory (2-37). As at a table with no bookshelves, its three buttons need 1, 2 and 3
// levels and cost that many levels and lapis; each puts one of the game's own enchantments on an unenchanted item.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2);
    private final ContainerLevelAccess access;
    /**
     * Minecraft's table rolls these from bookshelves and a seed whenever the item changes.
     */
    public final int[] costs = {1, 2, 3};

    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // Minecraft passes MenuType.ENCHANTMENT here.
        super(null, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47));
        addSlot(new Slot(enchantSlots, 1, 35, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.LAPIS_LAZULI);
            }
        });
        addInventorySlots(inventory, 84);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length) return false;
        ItemStack item = enchantSlots.getItem(0), lapis = enchantSlots.getItem(1);
        int levels = id + 1;
        if (item.isEmpty() || item.isEnchanted() || !item.has(DataComponents.ENCHANTABLE)) return false;
        if (!player.hasInfiniteMaterials() && (lapis.getCount() < levels || player.experienceLevel < costs[id])) return false;
        access.execute((level, pos) -> {
            player.onEnchantmentPerformed(item, levels);
            // Draws from every minecraft-namespace enchantment, while Minecraft's table draws only
            // from its in_enchanting_table tag.
            enchantSlots.setItem(0, EnchantmentHelper.enchantItem(level.getRandom(), item, costs[id], level.registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT).listElements().filter(e -> e.key().identifier().getNamespace().equals("minecraft"))
                    .map(e -> (net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>) e)));
            if (!player.hasInfiniteMaterials()) lapis.shrink(levels);
            enchantSlots.setChanged();
        });
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, enchantSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, 2);
    }
}
