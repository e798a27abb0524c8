/*
 * Tests generator faces on a started server that has an island placed, built by skyblock(). One
 * test places the states Catalyst gives for a cobblestone face and a basalt face, and checks that
 * GeneratorSpeed knows both positions. The other checks that, for a single joined player,
 * CatalystLook's lines for a face end with LoneHand's one line.
 */
package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the generator's faces: lava meeting water or blue ice forms a recorded face, and a lone player sees the solo bonus under an ore vein's lines. */
class CatalystTest {

    @TempDir
    Path world;

    @Test
    void lavaFormsARecordedCobblestoneOrBasaltFace() {
        ServerLevel level = skyblock().overworld();
        BlockPos cobble = new BlockPos(0, 100, 0);
        BlockPos basalt = new BlockPos(8, 100, 0);
        // Soul soil goes under the basalt spot, where vanilla basalt forming needs it.
        level.setBlockAndUpdate(basalt.below(), Blocks.SOUL_SOIL.defaultBlockState());
        level.setBlockAndUpdate(cobble, Catalyst.cobblestone(level, cobble));
        level.setBlockAndUpdate(basalt, Catalyst.basalt(level, basalt));
        assertTrue(GeneratorSpeed.known(level, cobble));
        assertTrue(GeneratorSpeed.known(level, basalt));
    }

    @Test
    void theSoloBonusShowsUnderAnOreVein() {
        MinecraftServer server = skyblock();
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ServerLevel level = server.overworld();
        BlockPos face = new BlockPos(0, 100, 0);
        // An iron block under the face, with lava to its east, gives CatalystLook a face to read.
        level.setBlockAndUpdate(face.below(), Blocks.IRON_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(face, Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(face.east(), Blocks.LAVA.defaultBlockState());

        List<LookLine> lines = new CatalystLook().lines(ann, level, new Notes.Target(face, null));
        List<LookLine> solo = LoneHand.lines(server, level, face);
        // Ann is the only player, so LoneHand yields exactly one line, and it must be the last
        // line CatalystLook returns.
        assertEquals(1, solo.size());
        assertEquals(solo.getFirst(), lines.getLast());
    }

    /**
     * Each test gets its own server in the temporary world folder, and marking the island makes it
     * a skyblock world.
     */
    private MinecraftServer skyblock() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        return server;
    }
}
