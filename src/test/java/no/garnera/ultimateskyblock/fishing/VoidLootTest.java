package no.garnera.ultimateskyblock.fishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.loot.SkyblockWorldCondition;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards void fishing's loot tables as the server reads them: a pool behind the mod's skyblock-world condition. */
class VoidLootTest {

    @TempDir
    Path world;

    @Test
    void aPoolBehindTheSkyblockWorldConditionRollsOnlyInASkyblockWorld() {
        SkyblockWorldCondition.register();                           // as mod init does
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerLevel level = server.overworld();
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);

        // test data: loot_table/datapack_test/gated.json, 4 apples behind ultimateskyblock:skyblock_world
        assertTrue(VoidFishing.loot(level, "datapack_test/gated", params).isEmpty());
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        List<ItemStack> rolled = VoidFishing.loot(level, "datapack_test/gated", params);
        assertEquals(1, rolled.size());
        assertEquals(Items.APPLE, rolled.getFirst().getItem());
        assertEquals(4, rolled.getFirst().getCount());
    }
}
