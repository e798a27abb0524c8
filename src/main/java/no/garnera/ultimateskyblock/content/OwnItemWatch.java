/*
 * Finds legacy stacks held by players or lying in the world and converts them, acting only while
 * SkyblockState.isSkyblock reports true for the server. The player inventory, ender chest and
 * cursor stack are scanned when a player joins and on every twentieth tick, and a dropped item or
 * item frame is converted as it loads. Each scan asks OwnItems for the converted parts and writes
 * the first part back only if it differs from the original. Extra parts go to the player, or
 * become new drops for item entities, and a menu update is sent only when something changed.
 */
package no.garnera.ultimateskyblock.content;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Converts this mod's legacy stacks to their modded successors: player inventories, ender chests
 * and carried stacks every 20 ticks and at join, dropped items and item frames as they load.
 */
public final class OwnItemWatch {

    /**
     * Tick interval: with 20, the pack scan runs on ticks 0, 20, 40 and so on.
     */
    private static final int EVERY = 20;

    private OwnItemWatch() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(OwnItemWatch::tick);
        // A join converts the pack at once rather than waiting for the next twentieth tick.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (SkyblockState.isSkyblock(server)) {
                convertPack(handler.player);
            }
        });
        // Dropped items and item frames convert as they load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if ((entity instanceof net.minecraft.world.entity.item.ItemEntity || entity instanceof ItemFrame)
                    && SkyblockState.isSkyblock(level.getServer())) {
                convertEntity(entity);
            }
        });
    }

    private static void tick(MinecraftServer server) {
        // Skips nineteen of every twenty ticks, and every tick on a server where isSkyblock is
        // false.
        if (server.getTickCount() % EVERY != 0 || !SkyblockState.isSkyblock(server)) {
            return;
        }
        try (Perf.Timer p = Perf.time("items.convert")) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                convertPack(player);
            }
        }
    }

    public static int convertPack(ServerPlayer player) {
        List<ItemStack> spares = new java.util.ArrayList<>();
        // Both containers share one spares list, so split-off parts from either are handed out
        // together after the cursor is checked.
        int changed = convert(player.getInventory(), spares) + convert(player.getEnderChestInventory(), spares);
        ItemStack carried = player.containerMenu.getCarried();
        java.util.List<ItemStack> now = OwnItems.convertAll(carried);
        // convertAll returns the same stack object when nothing matched, so reference inequality
        // means the cursor stack was converted.
        if (now.getFirst() != carried) {
            player.containerMenu.setCarried(now.getFirst());
            // Parts after the first are overflow: a converted cursor of 80 with a limit of 64
            // keeps 64 there and queues 16.
            spares.addAll(now.subList(1, now.size()));
            changed++;
        }
        give(player, spares);
        // Send the changes through the open menu.
        if (changed > 0) {
            // Skipped when no stack changed, so idle scans send nothing.
            player.containerMenu.broadcastChanges();
        }
        return changed;
    }

    /**
     * Converts every stack in the given menu, then sends the update. Split-off stacks go to the
     * player.
     */
    public static int convertMenu(ServerPlayer player, AbstractContainerMenu menu) {
        List<ItemStack> spares = new java.util.ArrayList<>();
        int changed = 0;
        // The same identity test as convertPack decides which slots are rewritten.
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            ItemStack stack = slot.getItem();
            java.util.List<ItemStack> now = OwnItems.convertAll(stack);
            if (now.getFirst() != stack) {
                slot.set(now.getFirst());
                spares.addAll(now.subList(1, now.size()));
                changed++;
            }
        }
        give(player, spares);
        if (changed > 0) {
            menu.broadcastChanges();
        }
        return changed;
    }

    /** Converts one inventory in place, collecting split-off stacks. Only legacy slots are set. */
    public static int convert(Container container, List<ItemStack> spares) {
        int changed = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            java.util.List<ItemStack> now = OwnItems.convertAll(stack);
            // changed counts converted slots, not items: one slot that splits into three parts
            // still counts 1.
            if (now.getFirst() != stack) {
                container.setItem(i, now.getFirst());
                spares.addAll(now.subList(1, now.size()));
                changed++;
            }
        }
        return changed;
    }

    private static void give(ServerPlayer player, List<ItemStack> spares) {
        for (ItemStack spare : spares) {
            player.getInventory().placeItemBackInInventory(spare, net.minecraft.util.Prediction.SERVER_ONLY);
        }
    }

    /**
     * Dropped items convert in full, splitting only past the stack limit, the remainder spawning as
     * new drops beside them. Item frames convert in place.
     */
    private static void convertEntity(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity item) {
            java.util.List<ItemStack> now = OwnItems.convertAll(item.getItem());
            // A split drop keeps the first part in the original entity, e.g. 100 converted items
            // with a limit of 64 leave 64 here and spawn one extra drop of 36.
            if (now.getFirst() != item.getItem()) {
                item.setItem(now.getFirst());
                for (ItemStack spare : now.subList(1, now.size())) {
                    // Each extra part appears at the original drop's position with zero velocity
                    // and the default pickup delay.
                    net.minecraft.world.entity.item.ItemEntity more = new net.minecraft.world.entity.item.ItemEntity(
                            item.level(), item.getX(), item.getY(), item.getZ(), spare, 0, 0, 0);
                    more.setDefaultPickUpDelay();
                    item.level().getServer().execute(() -> item.level().addFreshEntity(more));
                }
            }
        } else if (entity instanceof ItemFrame frame) {
            // Frames use convert rather than convertAll, so the whole converted stack goes back
            // into the frame with no split.
            ItemStack now = OwnItems.convert(frame.getItem());
            if (now != frame.getItem()) {
                frame.setItem(now, false);
            }
        }
    }
}
