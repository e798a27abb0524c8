package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** Guards the look-at answer over an ore vein: a lone player sees the solo bonus under the vein's own lines. */
class CatalystLookTest {

    @TempDir
    Path world;

    @Test
    void theSoloBonusShowsUnderAnOreVein() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ServerLevel level = server.overworld();
        BlockPos face = new BlockPos(0, 100, 0);
        level.setBlockAndUpdate(face.below(), Blocks.IRON_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(face, Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(face.east(), Blocks.LAVA.defaultBlockState());

        List<LookLine> lines = new CatalystLook().lines(ann, level, new Notes.Target(face, null));
        List<LookLine> solo = LoneHand.lines(server, level, face);
        assertEquals(1, solo.size());
        assertEquals(solo.getFirst(), lines.getLast());
    }
}
