package no.garnera.ultimateskyblock.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards raising an islet core: its islet's structure file is placed, blocks and chest contents, top layer level with the ground. */
class IsletRaiseTest {

    @TempDir
    Path world;

    @Test
    void aCoreRaisesItsIsletFromTheStructureFile() {
        IsletStructure.init();                                       // as mod init does, before the data loads
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // Feet at y 65 put the block under the player at 64, the height the chest's top layer must
        // land on.
        ann.setPos(0.5, 65, 0.5);
        // test data: structure/islet/datapack_test.nbt (a stone row, a chest of 3 apples on its middle) and its
        // worldgen/structure entry, whose top layer is the chest's (2)
        ItemStack core = new ItemStack(ModItems.ISLET_CORE);
        // The core names three fields split by "=": the test structure from the data above, then a
        // dimension id and a biome id.
        core.set(IsletCores.CORE, "datapack_test=minecraft:overworld=minecraft:plains");

        assertTrue(IsletCores.raise(level, ann, core));
        ChestBlockEntity chest = null;
        // Scans a 41 by 41 by 11 box around the player, because the islet's offset is not pinned
        // here. The structure holds one chest, so keeping the last one found is enough.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-20, 60, -20), new BlockPos(20, 70, 20))) {
            if (level.getBlockEntity(pos) instanceof ChestBlockEntity found) chest = found;
        }
        assertNotNull(chest);
        // Feet are at 65, so the ground is 64. The chest's layer (2) lands there and the stone row
        // one below.
        assertEquals(64, chest.getBlockPos().getY());                // level with the block under the player
        assertEquals(Blocks.STONE, level.getBlockState(chest.getBlockPos().below()).getBlock());
        assertEquals(Items.APPLE, chest.getItem(0).getItem());
        assertEquals(3, chest.getItem(0).getCount());
    }
}
