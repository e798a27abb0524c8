/*
 * Registers the shipped skill sources, starts a test server with one joined player, and breaks the
 * same stone block twice through the begin and end harvest pair. The first break is bare-handed
 * and the second uses an iron pickaxe, with mining xp read after each.
 */
package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped skill sources: breaking stone with a pickaxe pays mining xp, bare-handed none. */
class SkillSourcesTest {

    @TempDir
    Path world;

    @Test
    void breakingStonePaysMiningXpOnlyWithAPickaxe() {
        // Sources are registered before the server is even created.
        SkillSources.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);

        BlockPos pos = new BlockPos(0, 64, 0);
        // Bare-handed stone pays nothing; with a pickaxe it pays.
        breakStone(ann, pos);
        assertEquals(0, Skills.xp(server, ann.getUUID(), Skill.MINING));
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        breakStone(ann, pos);
        // The running total goes from 0 to 1, so one pickaxe break of stone pays exactly one
        // point.
        assertEquals(1, Skills.xp(server, ann.getUUID(), Skill.MINING));
    }

    private static void breakStone(ServerPlayer player, BlockPos pos) {
        // Stone is set again each time, so the second break finds a block at the same position.
        player.level().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // As the game mode mixin wraps the break.
        Skills.beginHarvest(player, pos);
        // beginHarvest comes before the break and endHarvest gets destroyBlock's result, in that
        // order.
        Skills.endHarvest(player, pos, player.gameMode.destroyBlock(pos));
    }
}
