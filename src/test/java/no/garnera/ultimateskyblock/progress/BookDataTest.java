package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the book as the server loads it: the shipped first challenge is done once the team counter it watches is reached. */
class BookDataTest {

    @TempDir
    Path world;

    @Test
    void theFirstChallengeIsDoneWhenTheTeamHasMinedItsCobblestone() {
        SkyTriggers.init();                                          // as mod init does, before the data loads
        Stats.BLOCK_MINED.getClass();                                // the vanilla stat types are registered, as in the game
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Progress.scan(server);
        // Marks the world as a skyblock world; GoalsTest shows goal commands refused before this.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // advancement/challenges/t1/rock_bottom.json: team_counter minecraft:mined/minecraft:cobblestone, min 16
        AdvancementHolder rockBottom = server.getAdvancements().get(
                Identifier.fromNamespaceAndPath("ultimateskyblock", "challenges/t1/rock_bottom"));

        // Amounts add up: 15 is one short of the minimum of 16, and stone feeds a different
        // counter.
        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.COBBLESTONE), 15);
        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.STONE), 1);  // another counter
        assertFalse(ann.getAdvancements().getOrStartProgress(rockBottom).isDone());
        // The sixteenth cobblestone reaches the minimum.
        Progress.onStat(ann, Stats.BLOCK_MINED.get(Blocks.COBBLESTONE), 1);
        assertTrue(ann.getAdvancements().getOrStartProgress(rockBottom).isDone());
    }
}
