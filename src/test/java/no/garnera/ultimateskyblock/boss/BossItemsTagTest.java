package no.garnera.ultimateskyblock.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.content.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guards the power items as the server loads their data: only the items of tags/item/boss_items.json are held to the
 * anvil guard, and a fine one carries its boss's signature enchantment.
 */
class BossItemsTagTest {

    @TempDir
    Path world;

    @Test
    void theAnvilGuardKnowsThePowerItemsByTheirTag() {
        ItemStack hook = new ItemStack(ModItems.LANTERNHOOK);          // the mod's items are registered before the data loads
        MinecraftServer server = new MinecraftServer(world);
        // The boss_items tag is read when the server starts, so the checks follow startup.
        server.startServer();

        assertTrue(BossItems.anvilAllows(hook, ItemStack.EMPTY));      // a power item, nothing on the right
        // A copy of the same power item is refused on the right too.
        assertFalse(BossItems.anvilAllows(hook, hook.copy()));         // two power items never combine
        // An item outside the tag is answered false, even with nothing on the right.
        assertFalse(BossItems.anvilAllows(new ItemStack(Items.IRON_SWORD), ItemStack.EMPTY));
    }

    @Test
    void aFinePowerItemCarriesItsSignatureAtLevelTwo() {
        ModItems.register();                                          // before the data loads, as at mod init
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();

        ItemStack fine = BossItems.stack(server.registryAccess(), Bosses.def("lantern_thief").orElseThrow(), BossItems.Grade.FINE);
        // The FINE grade gives signature level 2.
        assertEquals(2, BossItems.signatureLevel(fine, "pilfer"));    // enchantment/pilfer.json
    }
}
