/*
 * Starts a server with a placed island and one player, then hands stacks to the pantry room
 * through HandIn.hold. It checks the result, what was taken from the stack, and that the room is
 * then pending in the hall.
 */
package no.garnera.ultimateskyblock.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards hand-ins with the shipped rooms and bundles: a stack fills its bundle and the room is staged. */
class HandInTest {

    @TempDir
    Path world;

    @Test
    void aHeldStackFillsThePantrysBundleAndFinishesTheRoom() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);

        ItemStack wheat = new ItemStack(Items.WHEAT, 20);
        // Bones fit nothing in the pantry's bundle, so the call reports NOTHING_FITS.
        assertEquals(HandIn.Result.NOTHING_FITS, HandIn.hold(ann, "pantry", new ItemStack(Items.BONE, 4)));
        assertEquals(HandIn.Result.ROOM_FINISHED, HandIn.hold(ann, "pantry", wheat));
        // 20 wheat down to 4 means the slot lacked 16, and filling it completes the room.
        assertEquals(4, wheat.getCount());                             // only what the slot lacked is taken
        // Hall.pending turning true is how the finished room shows as staged.
        assertTrue(Hall.pending(server, "pantry"));
    }
}
