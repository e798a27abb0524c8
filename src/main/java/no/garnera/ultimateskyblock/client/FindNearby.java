package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import no.garnera.ultimateskyblock.client.mixin.AbstractContainerScreenAccessor;
import no.garnera.ultimateskyblock.network.InventoryPayload;

/**
 * The find-nearby key: sends a FIND_NEARBY request to the server, for the hovered filled slot
 * inside a container screen, or with no slot (-1) otherwise.
 */
public final class FindNearby {

    private FindNearby() {}

    /** Sends a find-nearby request without a slot. */
    public static void held() {
        // -1 means no slot; the server then works without a target item.
        send(-1);
    }

    /**
     * Only fires after a key press on an open container screen; the press is never cancelled, so
     * vanilla handling of the same key still runs.
     */
    public static void attach(AbstractContainerScreen<?> screen) {
        ScreenKeyboardEvents.afterKeyPress(screen).register((s, event) -> {
            if (!UltimateSkyblockClient.FIND_NEARBY.matches(event)) {
                return;
            }
            Slot slot = ((AbstractContainerScreenAccessor) screen).ultimateskyblock$hoveredSlot();
            // An empty hovered slot or no hovered slot sends nothing at all, unlike held(), which
            // always sends -1.
            if (slot != null && slot.hasItem()) {
                send(slot.index);
            }
        });
    }

    private static void send(int menuSlot) {
        // Servers without the inventory channel get no packet, so the key does nothing there.
        if (ClientPlayNetworking.canSend(InventoryPayload.TYPE)) {
            ClientPlayNetworking.send(new InventoryPayload(InventoryPayload.Action.FIND_NEARBY, menuSlot, ""));
        }
    }
}
