/*
 * Checks three mining perks on a test server: Hot Streak's xp multiplier and how it cools, the
 * Hammer's three-by-three square with the Dig and Sow pairing, and Rockfall's spread over
 * generator-formed faces. Players come from join, which sets one skill to level 12, and from
 * wideMiner, which also adds a perk, turns on wide mining and hands over an iron pickaxe. Deeds
 * counters show how many blocks a perk acted on.
 */
package no.garnera.ultimateskyblock.skill.perks;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the mining perks a mined block reaches: Hot Streak's xp, the Hammer's square with Dig and Sow, and Rockfall. */
class MiningPerksTest {

    @TempDir
    Path world;

    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    @Test
    void hotStreakRaisesMiningXpUntilItCools() {
        MinecraftServer server = skyblock();
        ServerPlayer ann = join(server, "Ann", Skill.MINING);
        // Without the perk, a base of 1 stays 1.
        assertEquals(1, MiningPerks.minedXp(ann, BlockPos.ZERO, STONE, 1));             // without the perk
        SkillState.get(server).addPerk(ann.getUUID(), Perk.HOT_STREAK);
        int xp = 0;
        // Thirty-two blocks are mined without moving game time, so they all count toward one
        // streak.
        for (int i = 0; i < 32; i++) xp = MiningPerks.minedXp(ann, BlockPos.ZERO, STONE, 1);
        assertEquals(2, xp);                                                            // half way to full heat
        // The deed counter records every one of the 32 calls.
        assertEquals(32, Deeds.count(server, ann.getUUID(), Perk.HOT_STREAK, 0));
        // Moving game time one tick past STREAK_TICKS ends the streak, so the next block starts
        // over at the base.
        ann.level().setGameTime(ann.level().getGameTime() + MiningPerks.STREAK_TICKS + 1);
        assertEquals(1, MiningPerks.minedXp(ann, BlockPos.ZERO, STONE, 1));             // cooled: a new streak
        // Past FULL_STREAK the xp stays at double: 4 becomes 8 and no more.
        assertEquals(8, MiningPerks.streakXp(4, MiningPerks.FULL_STREAK + 10));          // full heat doubles, no more
    }

    @Test
    void theHammerBreaksTheStoneSquareAcrossTheViewAndDigAndSowTakesTheSoil() {
        MinecraftServer server = skyblock();
        ServerLevel level = server.overworld();
        ServerPlayer ann = wideMiner(server, "Ann", Perk.HAMMER);
        BlockPos centre = new BlockPos(0, 100, 0);
        // The placed block sits in the top-right corner and the soil in the bottom-left corner of
        // the square around the centre.
        BlockPos placed = centre.offset(1, 1, 0);
        BlockPos soil = centre.offset(-1, -1, 0);
        BlockPos behind = centre.south();
        square(level, centre, soil);
        level.setBlockAndUpdate(behind, STONE);
        PlacedBlocks.mark(level, placed);

        MiningPerks.mined(ann, centre, STONE);                   // facing south: the square stands across x and y
        // Of the nine square positions, the centre is already air and the placed block and the
        // soil are spared, so 9 - 1 - 2 = 6 stones are broken.
        assertEquals(6, Deeds.count(server, ann.getUUID(), Perk.HAMMER, 0));
        assertTrue(level.getBlockState(centre.offset(-1, 1, 0)).isAir());
        assertTrue(level.getBlockState(placed).is(Blocks.STONE));
        assertTrue(level.getBlockState(soil).is(Blocks.DIRT));
        // The stone south of the centre lies outside the square's plane and stays.
        assertTrue(level.getBlockState(behind).is(Blocks.STONE));

        // Bob holding Broad Hand at farming is what lights the duo on Ann's second swing over a
        // rebuilt square.
        ServerPlayer bob = join(server, "Bob", Skill.FARMING);
        SkillState.get(server).addPerk(bob.getUUID(), Perk.BROAD_HAND);
        square(level, centre, soil);
        MiningPerks.mined(ann, centre, STONE);
        assertTrue(level.getBlockState(soil).isAir());           // the duo is lit: soil goes with the stone
    }

    @Test
    void rockfallBringsDownTheFormedFacesButNotPlacedBlocksOrCatalysts() {
        MinecraftServer server = skyblock();
        ServerLevel level = server.overworld();
        ServerPlayer ann = wideMiner(server, "Ann", Perk.ROCKFALL);
        BlockPos hit = new BlockPos(0, 100, 0);
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        // Near is one block east, placed one west, the tuff two north and far three east of the
        // hit block.
        BlockPos near = hit.east();
        BlockPos placed = hit.west();
        BlockPos copy = hit.north(2);
        BlockPos far = hit.east(3);
        for (BlockPos pos : List.of(hit, near, placed, far)) formed(level, pos, cobble);
        formed(level, copy, Blocks.TUFF.defaultBlockState());
        formed(level, copy.above(), cobble);                     // the tuff feeds the face above it
        PlacedBlocks.mark(level, placed);
        // The hit block is turned to air and GeneratorSpeed is told about it, just as a real break
        // would do before the perk runs.
        level.setBlockAndUpdate(hit, Blocks.AIR.defaultBlockState());
        GeneratorSpeed.changed(level.getChunkAt(hit), hit, cobble, Blocks.AIR.defaultBlockState());

        MiningPerks.mined(ann, hit, cobble);
        assertTrue(level.getBlockState(near).isAir());
        assertTrue(level.getBlockState(copy.above()).isAir());
        assertTrue(level.getBlockState(placed).is(Blocks.COBBLESTONE));
        assertTrue(level.getBlockState(copy).is(Blocks.TUFF));
        assertTrue(level.getBlockState(far).is(Blocks.COBBLESTONE));
        // Only near and the face above the tuff fall, giving 2 deeds; the placed block, the tuff
        // and the block three away stay.
        assertEquals(2, Deeds.count(server, ann.getUUID(), Perk.ROCKFALL, 0));
    }

    private static void square(ServerLevel level, BlockPos centre, BlockPos soil) {
        // The corners are (-1,-1,0) and (1,1,0) around the centre, so the loop fills nine
        // positions in the x-y plane.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-1, -1, 0), centre.offset(1, 1, 0))) {
            level.setBlockAndUpdate(pos, pos.equals(soil) ? Blocks.DIRT.defaultBlockState() : STONE);
        }
        // The centre is cleared after the loop, as if it had just been mined.
        level.setBlockAndUpdate(centre, Blocks.AIR.defaultBlockState());
    }

    private static void formed(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        // The block is set first and then registered as formed, so GeneratorSpeed sees the new
        // state.
        GeneratorSpeed.formed(level, pos, state);
    }

    private MinecraftServer skyblock() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // An island is marked at the origin before any player joins or mines.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        return server;
    }

    private static ServerPlayer wideMiner(MinecraftServer server, String name, Perk perk) {
        ServerPlayer player = join(server, name, Skill.MINING);
        SkillState.get(server).addPerk(player.getUUID(), perk);
        // Wide mining is switched on as well, so area perks such as the Hammer and Rockfall act.
        SkillState.get(server).setWide(player.getUUID(), true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        return player;
    }

    private static ServerPlayer join(MinecraftServer server, String name, Skill skill) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        Skills.setLevel(player, skill, 12);
        return player;
    }
}
