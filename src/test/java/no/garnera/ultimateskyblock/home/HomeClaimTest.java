/*
 * Builds a closed stone room by hand on a started server and furnishes it. A player holding
 * Tamsin's card then claims it through Homes.claim at the bed. The claim reads the real block
 * states, so each block placed here feeds its checks. The reputation earned beforehand covers the
 * move-in price.
 */
package no.garnera.ultimateskyblock.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.Reputation;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guards a Lodging Card claim against the home spec and the shipped job and door tags: a closed, lit room with a
 * bed, Tamsin's cartography table and a door in its wall is claimed.
 */
class HomeClaimTest {

    @TempDir
    Path world;

    @Test
    void aLitRoomWithABedACartographyTableAndADoorIsClaimed() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        // A 4x3x4 room inside stone walls.
        for (BlockPos at : BlockPos.betweenClosed(new BlockPos(19, 64, 19), new BlockPos(24, 68, 24))) {
            // The loop spans 19 to 24 on x and z and 64 to 68 on y. The outer shell is stone, and
            // the inside (x and z 20 to 23, y 65 to 67) is cleared to air.
            boolean wall = at.getX() == 19 || at.getX() == 24 || at.getY() == 64 || at.getY() == 68 || at.getZ() == 19 || at.getZ() == 24;
            level.setBlockAndUpdate(at, wall ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
        BlockPos bed = new BlockPos(20, 65, 20);
        // The bed is looked up by its id in the block registry.
        level.setBlockAndUpdate(bed, BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("red_bed")).defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(23, 65, 23), Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        // The shroomlight on the top inside row lights the room.
        level.setBlockAndUpdate(new BlockPos(22, 67, 22), Blocks.SHROOMLIGHT.defaultBlockState());
        // The door replaces one stone of the z=19 wall, so it stands in the wall itself.
        level.setBlockAndUpdate(new BlockPos(21, 65, 19), Blocks.OAK_DOOR.defaultBlockState());
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ann.setItemInHand(InteractionHand.MAIN_HAND, Homes.card(Persona.TAMSIN));
        // The move-in price is paid from the crew's reputation.
        Reputation.earn(server, 100, Reputation.Source.TRADE, ann);

        assertEquals(Homes.Outcome.MOVED_IN, Homes.claim(ann, bed).outcome());
    }
}
