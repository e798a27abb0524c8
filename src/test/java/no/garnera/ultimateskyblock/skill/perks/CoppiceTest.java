/*
 * Runs a Coppice harvest on a real server and checks that a refused harvest leaves everything as
 * it was. One test builds a world in a temporary folder, sets a stage-1 stump on dirt with a
 * furnace touching it to the east, and loads the furnace with an apple and a stick. It then gives
 * the stump one random tick and checks that the stump's spot holds an oak log, that the furnace
 * slots are unchanged, and that no item was dropped nearby.
 */
package no.garnera.ultimateskyblock.skill.perks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.loot.SkillChanceCondition;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the Coppice harvest: a grown tree goes into a touching container only if the container takes all of it. */
class CoppiceTest {

    @TempDir
    Path world;

    @Test
    void treeStaysWhenTheFurnaceSideRefusesItsHarvest() {
        // Both registrations come before the server is built; the stump placed below is read from
        // ModBlocks.
        SkillChanceCondition.register();
        ModBlocks.register();
        // The temporary folder gives each run a fresh world, so no saved state carries over.
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerLevel level = server.overworld();
        BlockPos stump = new BlockPos(0, 100, 0);
        level.setBlockAndUpdate(stump.below(), Blocks.DIRT.defaultBlockState());
        level.setBlockAndUpdate(stump, ModBlocks.STUMP.defaultBlockState().setValue(StumpBlock.STAGE, 1));
        // East of the stump, so the furnace shares a face with it.
        BlockPos furnacePos = stump.east();
        level.setBlockAndUpdate(furnacePos, Blocks.FURNACE.defaultBlockState());
        FurnaceBlockEntity furnace = (FurnaceBlockEntity) level.getBlockEntity(furnacePos);
        // An apple to cook and a stick as fuel: the furnace's side takes only fuel, and no log stacks with the stick.
        furnace.setItem(AbstractFurnaceBlockEntity.SLOT_INPUT, new ItemStack(Items.APPLE));
        furnace.setItem(AbstractFurnaceBlockEntity.SLOT_FUEL, new ItemStack(Items.STICK));

        // A seeded random source makes the tick, and any roll inside it, the same on every run.
        level.getBlockState(stump).randomTick(level, stump, RandomSource.create(1));

        assertTrue(level.getBlockState(stump).is(Blocks.OAK_LOG));     // the tree stays
        // A count of 1 in both slots means nothing was added to or taken from the apple or the
        // stick.
        assertEquals(1, furnace.getItem(AbstractFurnaceBlockEntity.SLOT_INPUT).getCount());
        assertEquals(1, furnace.getItem(AbstractFurnaceBlockEntity.SLOT_FUEL).getCount());
        // The empty result slot also shows that nothing was smelted or inserted there.
        assertTrue(furnace.getItem(AbstractFurnaceBlockEntity.SLOT_RESULT).isEmpty());
        // An empty list within 3 blocks of the furnace shows the refused harvest was not dropped
        // as items either.
        assertEquals(List.of(), level.getEntitiesOfClass(ItemEntity.class, new AABB(furnacePos).inflate(3)));
    }
}
