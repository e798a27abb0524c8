// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: opens the screen registered for a menu type
// (the game's chest, merchant, lectern, crafting table and hopper screens are registered).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own screens for its menu types.
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
        register(MenuType.GENERIC_9x6, ContainerScreen::new);
        register(MenuType.MERCHANT, MerchantScreen::new);
        register(MenuType.LECTERN, LecternScreen::new);
        register(MenuType.CRAFTING, CraftingScreen::new);
        register(MenuType.HOPPER, HopperScreen::new);
    }

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Opens the screen for a menu the server opened; a type with no screen is ignored. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int id, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // A type with no screen is dropped silently; the game logs a warning.
        if (constructor == null || minecraft.player == null) return;
        T menu = type.create(id, minecraft.player.getInventory());
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
