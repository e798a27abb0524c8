/*
 * Checks InventoryActions.sortPlayer on a live player's inventory, and SearchMatch.matches as a
 * pure function. Slots 0 to 8 are the hotbar and 9 upward the main inventory. The sort must merge
 * stacks, order them by category, keep favorites where they are and leave the hotbar alone.
 */
package no.garnera.ultimateskyblock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards inventory sorting (merging without loss, category order, hotbar and favorites left in place) and the search words. */
class SortOrderTest {

    @TempDir
    Path world;

    @Test
    void sortingMergesTheMainInventoryAndLeavesTheHotbarAndFavoritesInPlace() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        Inventory inv = ann.getInventory();
        inv.setItem(0, new ItemStack(Items.DIAMOND, 10));
        inv.setItem(12, new ItemStack(Items.DIAMOND, 40));
        inv.setItem(20, new ItemStack(Items.DIAMOND, 40));
        inv.setItem(30, new ItemStack(Items.IRON_SWORD));
        // Favorites.toggle marks this stack before it goes into slot 9, the first main slot.
        ItemStack kept = new ItemStack(Items.DIAMOND, 5);
        Favorites.toggle(kept);
        inv.setItem(9, kept);

        InventoryActions.sortPlayer(ann);
        List<String> main = new ArrayList<>();
        // Slots 9 to 12 are read in order to see where the sort put each stack.
        for (int i = 9; i < 13; i++) main.add(inv.getItem(i).getItem() + ":" + inv.getItem(i).getCount());
        // First fit: 40 + 40 become 64 and 16; the weapon sorts before the material.
        assertEquals(List.of("minecraft:diamond:5", "minecraft:iron_sword:1", "minecraft:diamond:64",
                "minecraft:diamond:16"), main);
        assertTrue(Favorites.is(inv.getItem(9)));
        assertEquals(10, inv.getItem(0).getCount());
        assertTrue(inv.getItem(20).isEmpty() && inv.getItem(30).isEmpty());
        // 10 in the hotbar, 5 as a favorite, and 64 plus 16 sorted make 95, the same as the 10,
        // 40, 40 and 5 put in.
        assertEquals(95, inv.countItem(Items.DIAMOND));
    }

    @Test
    void everySearchWordMustAppearInTheNameOrTheBareId() {
        // Case and extra spaces do not matter: IRON and sw both appear in the id.
        assertTrue(SearchMatch.matches("Sword", "minecraft:iron_sword", "  IRON sw "));
        assertTrue(SearchMatch.matches("x", "iron_sword", "sword iron"));   // no namespace, any order
        assertFalse(SearchMatch.matches("Sword", "minecraft:iron_sword", "iron gold"));
        assertFalse(SearchMatch.matches("Stone", "minecraft:stone", "minecraft"));  // the namespace is dropped
        // A query of only spaces has no words, so it matches.
        assertTrue(SearchMatch.matches("Stone", "minecraft:stone", "   "));
    }
}
