/*
 * Checks FarmingPerks on a test server. A player at farming level 12 tends a cane spot and the
 * farmland under a crop, and the cane-survival and crop-light checks are read before and after the
 * Dry Farming perk is added. A third cane spot that nobody tended shows the perk does not reach
 * other blocks.
 */
package no.garnera.ultimateskyblock.skill.perks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards what Dry Farming keeps alive: cane and crops tended by its holder, and nothing of anyone else's. */
class DryFarmingTest {

    @TempDir
    Path world;

    @Test
    void caneAndCropsOfADryFarmerSurviveOthersDoNot() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        Skills.setLevel(ann, Skill.FARMING, 12);
        BlockPos cane = new BlockPos(0, 100, 0);
        BlockPos crop = new BlockPos(4, 100, 0);
        level.setBlockAndUpdate(cane.below(), Blocks.DIRT.defaultBlockState());
        // The spot one block east gets the same dirt, so it differs from the cane spot only in not
        // being tended.
        level.setBlockAndUpdate(cane.below().east(), Blocks.DIRT.defaultBlockState());
        level.setBlockAndUpdate(crop.below(), Blocks.FARMLAND.defaultBlockState());
        // Cane is tended at its own position but the crop at the farmland beneath it, while the
        // checks below are asked about the cane and crop positions.
        Tended.mark(level, cane, ann.getUUID());
        Tended.mark(level, crop.below(), ann.getUUID());

        // Farming level 12 and a tended block are not enough without the perk.
        assertFalse(FarmingPerks.caneSurvives(level, cane));          // Ann has not chosen Dry Farming
        assertFalse(FarmingPerks.litByDryFarming(level, crop));
        SkillState.get(server).addPerk(ann.getUUID(), Perk.DRY_FARMING);
        assertTrue(FarmingPerks.caneSurvives(level, cane));
        // Adding the perk to the server's skill state turns both checks on with nothing else
        // changed.
        assertTrue(FarmingPerks.litByDryFarming(level, crop));
        assertFalse(FarmingPerks.caneSurvives(level, cane.east()));   // nobody tended it
    }
}
