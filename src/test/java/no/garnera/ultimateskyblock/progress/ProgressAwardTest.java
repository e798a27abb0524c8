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

/** Guards what an earned criterion does for the team: a done challenge counts for all, offers its reward and opens the next tier, an unfinished codex category seals nothing. */
class ProgressAwardTest {

    @TempDir
    Path world;

    @Test
    void anAwardCountsForTheTeamOnlyOnceItsAdvancementIsDone() {
        SkyTriggers.init();                                          // as mod init does, before the data loads
        MinecraftServer server = new MinecraftServer(world);
        // Registered before the server starts, like the triggers above.
        RewardService.register();
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = join(server, "Ann");
        ServerPlayer bob = join(server, "Bob");
        TeamState team = TeamState.get(server);

        AdvancementHolder rock = server.getAdvancements().get(
                Identifier.fromNamespaceAndPath("ultimateskyblock", "challenges/t1/rock_bottom"));
        // The full advancement id goes into the team's "advancements" set once the advancement is
        // done.
        award(ann, rock, "rock_bottom");
        assertTrue(team.distinct("advancements").contains("ultimateskyblock:challenges/t1/rock_bottom"));
        // -1 means the reward is offered but not yet chosen.
        assertEquals(-1, team.reward("ultimateskyblock:challenges/t1/rock_bottom"));       // its reward waits to be chosen
        assertEquals(2, team.openTier());                    // the tier rule opens tier 2 only, its gate still to do

        // This advancement exists only in the test and is not part of the server's loaded data.
        AdvancementHolder blocks = holder("codex/two_blocks", "minecraft:stone", "minecraft:bricks");
        // A partial codex category records its criteria under the bare path, without namespace,
        // but is not yet listed as done.
        award(ann, blocks, "minecraft:stone");
        assertEquals(Set.of("minecraft:stone"), team.distinct("codex/two_blocks"));
        assertFalse(team.distinct("advancements").contains("ultimateskyblock:codex/two_blocks"));
        award(ann, blocks, "minecraft:bricks");
        assertTrue(team.distinct("advancements").contains("ultimateskyblock:codex/two_blocks"));
        // Bob never earned either criterion himself.
        assertTrue(bob.getAdvancements().getOrStartProgress(blocks).isDone());               // the team shares it
    }

    /** As the award hook does: a newly earned criterion, with whether its advancement is now done. */
    private static void award(ServerPlayer player, AdvancementHolder holder, String criterion) {
        // award returns true only for a criterion not already held, so the hook is fed only new
        // criteria.
        assertTrue(player.getAdvancements().award(holder, criterion));
        // Done is read after the award, so the last criterion reports its advancement as done.
        Progress.onAwarded(player, holder, criterion, player.getAdvancements().getOrStartProgress(holder).isDone());
    }

    /** An advancement as its data file gives it: the named criteria, each on a plain player trigger. */
    private static AdvancementHolder holder(String path, String... criteria) {
        JsonObject all = new JsonObject();
        for (String name : criteria) {
            JsonObject criterion = new JsonObject();
            // Any parseable trigger will do; the criteria are granted directly and the trigger
            // never fires.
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
