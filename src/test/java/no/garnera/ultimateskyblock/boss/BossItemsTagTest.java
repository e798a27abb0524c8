package no.garnera.ultimateskyblock.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.content.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the anvil guard as the server loads its tag: only the power items of tags/item/boss_items.json are held to it. */
class BossItemsTagTest {

    @TempDir
    Path world;

    @Test
    void theAnvilGuardKnowsThePowerItemsByTheirTag() {
        ItemStack hook = new ItemStack(ModItems.LANTERNHOOK);          // the mod's items are registered before the data loads
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();

        assertTrue(BossItems.anvilAllows(hook, ItemStack.EMPTY));      // a power item, nothing on the right
        assertFalse(BossItems.anvilAllows(hook, hook.copy()));         // two power items never combine
        assertFalse(BossItems.anvilAllows(new ItemStack(Items.IRON_SWORD), ItemStack.EMPTY));
    }
}
