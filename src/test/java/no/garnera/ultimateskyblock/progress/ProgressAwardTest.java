package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards what an earned criterion does for the team: a done challenge counts for all and offers its reward, an unfinished codex category seals nothing. */
class ProgressAwardTest {

    @TempDir
    Path world;

    @Test
    void anAwardCountsForTheTeamOnlyOnceItsAdvancementIsDone() {
        MinecraftServer server = new MinecraftServer(world);
        RewardService.register();
        server.getResourceManager().put(Identifier.fromNamespaceAndPath("ultimateskyblock",
                "challenge_reward/challenges/t1/rock_bottom.json"), "{\"tier\": 1, \"options\": [{\"label\": \"x\"}]}");
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = join(server, "Ann");
        ServerPlayer bob = join(server, "Bob");
        TeamState team = TeamState.get(server);

        AdvancementHolder rock = holder("challenges/t1/rock_bottom", "mined");
        server.getAdvancements().add(rock);
        Progress.onAwarded(ann, rock, "mined", true);
        assertTrue(team.distinct("advancements").contains("ultimateskyblock:challenges/t1/rock_bottom"));
        assertEquals(-1, team.reward("ultimateskyblock:challenges/t1/rock_bottom"));       // its reward waits to be chosen

        AdvancementHolder blocks = holder("codex/building_blocks", "minecraft:stone", "minecraft:bricks");
        Progress.onAwarded(ann, blocks, "minecraft:stone", false);
        assertEquals(Set.of("minecraft:stone"), team.distinct("codex/building_blocks"));
        assertFalse(team.distinct("advancements").contains("ultimateskyblock:codex/building_blocks"));
        Progress.onAwarded(bob, blocks, "minecraft:bricks", true);
        assertTrue(team.distinct("advancements").contains("ultimateskyblock:codex/building_blocks"));
    }

    /** An advancement as its data file gives it: the named criteria, each on a plain player trigger. */
    private static AdvancementHolder holder(String path, String... criteria) {
        JsonObject all = new JsonObject();
        for (String name : criteria) {
            JsonObject criterion = new JsonObject();
            criterion.addProperty("trigger", "minecraft:hero_of_the_village");
            all.add(name, criterion);
        }
        JsonObject json = new JsonObject();
        json.add("criteria", all);
        return new AdvancementHolder(Identifier.fromNamespaceAndPath("ultimateskyblock", path),
                Advancement.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
    }

    private static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
