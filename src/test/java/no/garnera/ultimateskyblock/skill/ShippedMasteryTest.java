/*
 * Runs mastery rank-ups on a test server with the shipped configuration and checks that reaching
 * the first mining rank puts iron ingots in the player's inventory. Both tests start from joinAnn,
 * which starts the server, loads the signal cues, places an island and joins one player; one test
 * reaches the rank in a single add, and the other presets stored xp so that one point finishes the
 * rank.
 */
package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped mastery tables: reaching a rank hands out that rank's loot. */
class ShippedMasteryTest {

    @TempDir
    Path world;

    @Test
    void reachingTheFirstRankHandsOutItsTable() {
        ServerPlayer ann = joinAnn();

        // Adding exactly the first rank's threshold is enough to cross it.
        Mastery.add(ann, Skill.MINING, SkyblockConfig.get().masteryXpPerRank[0]);
        assertTrue(ann.getInventory().contains(Items.IRON_INGOT.getDefaultInstance()));
    }

    @Test
    void aRankTheEndowmentAloneCompletesHandsOutItsTable() {
        ServerPlayer ann = joinAnn();
        SkyblockConfig cfg = SkyblockConfig.get();
        // Mastery XP kept from before the endowment: the endowment alone reaches the first rank.
        MasteryState.get(ann.level().getServer()).setXp(ann.getUUID(), Skill.MINING.id(),
                cfg.masteryXpPerRank[0] - Mastery.endowment(cfg.masteryXpPerRank, cfg.masteryEndowPercent));

        // Stored xp sits exactly the endowment short of the first threshold, so this single point
        // only reaches the rank if add counts the endowment too.
        Mastery.add(ann, Skill.MINING, 1);
        assertTrue(ann.getInventory().contains(Items.IRON_INGOT.getDefaultInstance()));
    }

    private ServerPlayer joinAnn() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Loaded after startServer and before the player joins, so the cue exists before any rank
        // is reached.
        Signals.load();                                                   // as mod init does: the rank cue
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        // Joining through the player list gives the player a live inventory and level for the
        // checks.
        server.getPlayerList().placeNewPlayer(ann);
        return ann;
    }
}
