/*
 * Intercepts mouse clicks on container screens. When the favorite binding is held over a filled
 * slot of the player's own inventory and the server accepts the inventory channel, it sends a
 * FAVORITE request with that slot's menu index and cancels the click; otherwise the click goes on
 * as usual. The held check treats mouse bindings, Control and Alt, and plain keys each in its own
 * way.
 */
package no.garnera.ultimateskyblock.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.Slot;

import no.garnera.ultimateskyblock.client.mixin.AbstractContainerScreenAccessor;
import no.garnera.ultimateskyblock.network.InventoryPayload;

import org.lwjgl.glfw.GLFW;

/**
 * A click with the favorite binding held on a filled player-inventory slot sends a FAVORITE
 * request for that slot to the server instead of performing the normal click.
 */
public final class FavoriteClicks {

    private FavoriteClicks() {}

    public static void attach(AbstractContainerScreen<?> screen) {
        // Returning true lets the click reach the screen as usual, while returning false swallows
        // it.
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
            if (!favoriteHeld(event)) {
                return true;
            }
            Slot slot = ((AbstractContainerScreenAccessor) screen).ultimateskyblock$hoveredSlot();
            Minecraft mc = Minecraft.getInstance();
            // Slots of an opened chest are skipped because their container is not the player
            // inventory, and canSend keeps the click working on servers without the channel.
            if (slot != null && mc.player != null
                    && slot.container == mc.player.getInventory()
                    && slot.hasItem() && ClientPlayNetworking.canSend(InventoryPayload.TYPE)) {
                ClientPlayNetworking.send(new InventoryPayload(
                        InventoryPayload.Action.FAVORITE, slot.index, ""));
                return false;
            }
            return true;
        });
    }

    /** True when the configured "favorite" binding is held for the click in progress. */
    private static boolean favoriteHeld(MouseButtonEvent event) {
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(UltimateSkyblockClient.FAVORITE);
        // A mouse binding counts only when it is the very button of this click, not some other
        // held button.
        if (bound.getType() == InputConstants.Type.MOUSE) {
            return event.button() == bound.getValue();
        }

        int key = bound.getValue();
        // Unbound and shift bindings never count as held.
        if (key == InputConstants.UNKNOWN.getValue() || key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            return false;
        }
        // Control and Alt come from the click event's own modifier flags, and any other key falls
        // through to polling its live state.
        boolean modifier = switch (key) {
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> event.hasControlDown();
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> event.hasAltDown();
            default -> false;
        };
        return modifier || InputConstants.isKeyDown(key);
    }
}
