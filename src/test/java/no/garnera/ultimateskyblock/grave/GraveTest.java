/*
 * Tests where a grave goes and what a death does to the world, the grave index and the player. The
 * site test calls GraveSite.choose with an in-memory Lookup and needs no server. The other two
 * tests start a server through startOnStone, which lays stone under 0 64 0, and add players
 * through join, so each player stands there holding three diamonds. Grave.failAt is a static
 * switch that makes a capture fail at a named step, so the test clears it in a finally block.
 */
package no.garnera.ultimateskyblock.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards graves: where one goes, a death that makes one, and a failed one that leaves the pack with the player. */
class GraveTest {

    @TempDir
    Path world;

    @Test
    void theSiteIsTheDeathThenTheFirmGroundThenTheIsland() {
        BlockPos death = new BlockPos(0, 64, 0);
        BlockPos firm = new BlockPos(100, 64, 0);
        BlockPos island = new BlockPos(500, 64, 0);
        // Only the ground under the island's column x=502 and under the firm column x=100 at y=61 is sturdy.
        Set<BlockPos> sturdy = Set.of(new BlockPos(100, 61, 0), new BlockPos(502, 63, 1));
        // The death column has no sturdy block in this set, so each call below passes over it.
        // Free answers true everywhere, so sturdiness alone decides the site.
        GraveSite.Lookup world = new GraveSite.Lookup() {
            @Override public boolean sturdy(BlockPos pos) { return sturdy.contains(pos); }
            @Override public boolean free(BlockPos pos) { return true; }
        };
        assertEquals(new BlockPos(100, 62, 0), GraveSite.choose(death, firm, island, world)); // two down, within the rises
        // With no firm site the island is searched: the sturdy block at 502 63 1 lies two columns
        // out from 500 64 0, and the grave goes on top of it.
        assertEquals(new BlockPos(502, 64, 1), GraveSite.choose(death, null, island, world)); // ring 2
        // Passing the death spot as the island leaves no sturdy ground anywhere searched, so no
        // site is returned.
        assertNull(GraveSite.choose(death, null, death, world));
    }

    @Test
    void aDeathLeavesAnIndexedGraveAndAFailedOneRollsBack() {
        MinecraftServer server = startOnStone();
        ServerPlayer ann = join(server, "Ann");
        ServerPlayer bob = join(server, "Bob");

        assertTrue(Grave.capture(ann));
        // Ann stands at 0.5 64 0.5 over the stone from startOnStone, so her grave takes her own
        // block.
        BlockPos site = new BlockPos(0, 64, 0);
        assertTrue(server.overworld().getBlockState(site).is(ModBlocks.GRAVE));
        assertEquals(1, GraveIndex.get(server).open());
        assertEquals(0, ann.getInventory().countItem(Items.DIAMOND));
        assertTrue(Grave.takesXp(ann));
        assertFalse(Grave.takesXp(ann));                                  // one-shot

        // Bob is moved onto fresh stone three blocks away, because Ann's grave already fills 0 64
        // 0.
        server.overworld().setBlockAndUpdate(new BlockPos(0, 63, 3), Blocks.STONE.defaultBlockState());
        bob.setPos(0.5, 64, 3.5);
        Grave.failAt = "indexed";
        try {
            assertFalse(Grave.capture(bob));
        } finally {
            Grave.failAt = null;
        }
        // The rollback leaves no grave block, the index still counts only Ann's grave, Bob keeps
        // his three diamonds and he has no xp to claim.
        assertTrue(server.overworld().getBlockState(new BlockPos(0, 64, 3)).isAir());
        assertEquals(1, GraveIndex.get(server).open());
        assertEquals(3, bob.getInventory().countItem(Items.DIAMOND));
        assertFalse(Grave.takesXp(bob));
    }

    @Test
    void aGraveBrokenBeforeItIsOpenedDropsItsXp() {
        MinecraftServer server = startOnStone();
        ServerPlayer ann = join(server, "Ann");
        ann.experienceLevel = 10;                                    // 70 xp go into the grave

        assertTrue(Grave.capture(ann));
        BlockPos site = new BlockPos(0, 64, 0);
        // Breaking the unopened grave must spill its stored xp as orbs, which are summed within
        // one block of the site.
        ann.gameMode.destroyBlock(site);
        assertEquals(70, server.overworld().getEntitiesOfClass(ExperienceOrb.class, new AABB(site).inflate(1))
                .stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    /** A started skyblock server with stone under 0 64 0, where the players join. */
    private MinecraftServer startOnStone() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();                                              // as mod init does: the grave's cue
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        server.overworld().setBlockAndUpdate(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState());
        return server;
    }

    /**
     * Each joined player carries three diamonds, so a capture or its rollback shows in the diamond
     * count.
     */
    private static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        player.setPos(0.5, 64, 0.5);
        player.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        return player;
    }
}
