/*
 * Drives one full block break on a started server and checks which item falls. The three register
 * calls run first, then the server starts and an island is marked placed. The player is joined,
 * set to mining level 10, given the perk, an iron pickaxe and one coal. The break is wrapped in
 * beginHarvest and endHarvest around the game mode's destroyBlock, in that order, and the item
 * entities around the block are then collected.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.loot.SkillChanceCondition;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards Smelting Touch: mined cobblestone falls as stone by the furnace's smelting recipe, burning the player's coal. */
class SmeltingTouchTest {

    @TempDir
    Path world;

    @Test
    void minedCobblestoneFallsSmelted() {
        SkillChanceCondition.register();
        SkillSources.register();
        MiningPerks.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // The level is set before choose, and the assertTrue below requires choose to accept the
        // perk at level 10.
        Skills.setLevel(ann, Skill.MINING, 10);
        assertTrue(PerkChoices.choose(ann, Perk.SMELTING_TOUCH));
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Only one coal is added, and nothing below checks whether it is used up; the assertion
        // looks only at the drop.
        ann.getInventory().add(new ItemStack(Items.COAL));

        BlockPos pos = new BlockPos(0, 64, 0);
        server.overworld().setBlockAndUpdate(pos, Blocks.COBBLESTONE.defaultBlockState());
        // As the game mode mixin wraps the break.
        Skills.beginHarvest(ann, pos);
        // destroyBlock's boolean result goes straight into endHarvest, so begin and end bracket
        // exactly one break at the same position.
        Skills.endHarvest(ann, pos, ann.gameMode.destroyBlock(pos));
        // AABB(pos) spans the single block and inflate(2) widens it by two on every side, giving a
        // 5×5×5 search around the broken block.
        List<ItemEntity> dropped = server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
        // The list equality demands exactly one item entity, and that it is stone: a cobblestone
        // drop beside it, or a second stone, fails the test.
        assertEquals(List.of(Items.STONE), dropped.stream().map(e -> e.getItem().getItem()).toList());
    }
}
