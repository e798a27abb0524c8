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

/** Guards the shipped skill sources: breaking stone pays mining xp. */
class SkillSourcesTest {

    @TempDir
    Path world;

    @Test
    void breakingStoneWithAPickaxePaysMiningXp() {
        SkillSources.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);

        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        BlockPos pos = new BlockPos(0, 64, 0);
        server.overworld().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());

        // As the game mode mixin wraps the break.
        Skills.beginHarvest(ann, pos);
        Skills.endHarvest(ann, pos, ann.gameMode.destroyBlock(pos));
        assertEquals(1, Skills.xp(server, ann.getUUID(), Skill.MINING));
    }
}
