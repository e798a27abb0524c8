/*
 * Rolls the vanilla nether fortress chest table on a started server, with a chest parameter set
 * whose origin is the zero vector. The world condition, the deck function and the letters are
 * registered before the server starts. DeckData.load takes the started server. The first roll
 * comes before any island is marked and must be empty. After marking, a roll gives exactly one
 * item, the log warden's letter.
 */
package no.garnera.ultimateskyblock.lore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.loot.SkyblockWorldCondition;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the fortress page: the vanilla fortress chest, which no file ships, gets the letter's pool in a skyblock world only. */
class FortressLetterTest {

    @TempDir
    Path world;

    @Test
    void theFortressChestDrawsTheLogWardensLetterOnlyInASkyblockWorld() {
        SkyblockWorldCondition.register();                           // as mod init does, before the data loads
        CrewDeckFunction.register();
        Letters.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Deck data is read from the started server; the letter's pool draws its card from it.
        DeckData.load(server);
        LootParams chest = new LootParams.Builder(server.overworld()).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);

        // Not yet a skyblock world: the whole roll is empty.
        assertTrue(server.reloadableRegistries().getLootTable(BuiltInLootTables.NETHER_BRIDGE).getRandomItems(chest).isEmpty());
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // loot_table/chests/letter/log_warden.json draws from dig_deck/fortress.json, whose card is that letter
        List<ItemStack> rolled = server.reloadableRegistries().getLootTable(BuiltInLootTables.NETHER_BRIDGE).getRandomItems(chest);
        // Exactly one stack, and Letters.id reads which letter it is.
        assertEquals(1, rolled.size());
        assertEquals("log_warden", Letters.id(rolled.getFirst()));
    }
}
