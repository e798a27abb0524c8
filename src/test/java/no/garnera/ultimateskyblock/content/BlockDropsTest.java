/*
 * Starts a server and walks every registered block in the ultimateskyblock namespace that has a
 * loot table, rolling each table with the block's default state and an empty tool. Each roll must
 * yield exactly the block's own item, and any block that needs the correct tool must accept an
 * iron pickaxe. The number of blocks checked is pinned.
 */
package no.garnera.ultimateskyblock.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the mod blocks' loot tables: each block that has one drops itself, mined with a pickaxe where it needs a tool. */
class BlockDropsTest {

    @TempDir
    Path world;

    @Test
    void everyModBlockWithALootTableDropsItself() {
        Block tally = ModBlocks.TALLY;                                  // the mod's blocks are registered, before the tags load
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        int checked = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("ultimateskyblock")
                    || block.getLootTable().isEmpty()) continue;
            // With an empty tool, a drop that depends on a tool or enchantment would fail here.
            LootParams params = new LootParams.Builder(server.overworld())
                    .withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                    .withParameter(LootContextParams.BLOCK_STATE, block.defaultBlockState())
                    .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .create(LootContextParamSets.BLOCK);
            List<ItemStack> drops = server.reloadableRegistries().getLootTable(block.getLootTable().get())
                    .getRandomItems(params);
            // Compares item kinds in order, not counts; the block's name labels any failure.
            assertEquals(List.of(block.asItem()), drops.stream().map(ItemStack::getItem).toList(), block.toString());
            assertTrue(!block.defaultBlockState().requiresCorrectToolForDrops()
                    || new ItemStack(Items.IRON_PICKAXE).isCorrectToolForDrops(block.defaultBlockState()), block.toString());
            checked++;
        }
        // Adding or removing a mod block that has a loot table changes this count.
        assertEquals(41, checked, tally + " and the rest; the two rootways have no loot table");
    }
}
