// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: the kind of a menu and how to make one.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, 3));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x6, id, inv, 6));
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>(MerchantMenu::new);
    public static final MenuType<LecternMenu> LECTERN = new MenuType<>(LecternMenu::new);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);
    public static final MenuType<HopperMenu> HOPPER = new MenuType<>(HopperMenu::new);

    private final MenuSupplier<T> constructor;

    /**
     * Minecraft's constructor also takes the feature flags that enable the type.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
