/*
 * Tests GeneratorSpeed's rank, which refresh derives from the team's quest advancements in open
 * tiers and never lowers. Also covers the helpers behind re-form time, the night slowdown, ore
 * caps and the solo bonus.
 */
package no.garnera.ultimateskyblock.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.team.TeamState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the generator's pace: quests of open tiers raise its rank once, never lower it, and the rank sets the re-form time. */
class GeneratorSpeedTest {

    @TempDir
    Path world;

    @Test
    void openTierQuestsRaiseTheRankAndItIsAnnouncedOnce() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        TeamState team = TeamState.get(server);
        team.setOpenTier(2);
        team.addDistinct("advancements", "ultimateskyblock:challenges/t2/heavy_metal");
        // With tier 2 open, only the t2 advancement counts, so the rank reaches 2. The t3 one
        // counts once tier 3 opens.
        team.addDistinct("advancements", "ultimateskyblock:challenges/t3/lava_lamp");   // its tier is shut

        GeneratorSpeed.refresh(server);
        assertEquals(0, GeneratorSpeed.rank(server));                                    // not a skyblock world
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // Clears earlier messages so the count below sees only what the refreshes send. Two
        // refreshes at the same rank announce it once.
        ann.drainMessages();
        GeneratorSpeed.refresh(server);
        GeneratorSpeed.refresh(server);
        assertEquals(2, GeneratorSpeed.rank(server));
        assertEquals(1, ann.drainMessages().stream().filter(m -> m.contains("msg.generator")).count());

        team.setOpenTier(3);
        GeneratorSpeed.refresh(server);
        assertEquals(3, GeneratorSpeed.rank(server));
        team.removeDistinct("advancements", "ultimateskyblock:challenges/t3/lava_lamp");
        // Taking the t3 advancement away leaves the rank at 3, because refresh only raises it.
        GeneratorSpeed.refresh(server);
        assertEquals(3, GeneratorSpeed.rank(server));                                    // never lowered
    }

    @Test
    void reformTimeClampsTheRankAndNightRunsSlow() {
        assertEquals(30, GeneratorSpeed.ticks(-1, false));
        assertEquals(21, GeneratorSpeed.ticks(2, false));
        assertEquals(7, GeneratorSpeed.ticks(7, true));
        // Night runs from tick 13000 to 22999 of the day. 23000 is day, -1000 wraps to 23000, and
        // 46999 is tick 22999 of the second day.
        assertEquals(0.5f, NightClock.speedAt(13_000, 0.5f));
        assertEquals(1f, NightClock.speedAt(23_000, 0.5f));
        assertEquals(1f, NightClock.speedAt(-1_000, 0.5f));                             // wraps to 23000
        assertEquals(0.5f, NightClock.speedAt(24_000 + 22_999, 0.5f));
        assertEquals(2.5, OreCaps.players(new int[] {10, -2}, 5));
    }

    @Test
    void theLoneHandBonusHoldsForExactlyOnePlayer() {
        assertTrue(LoneHand.alone(1, true));
        // count corrects the listed total: a joiner not yet listed turns 1 into 2, and a leaver
        // still listed turns 2 into 1.
        assertFalse(LoneHand.alone(LoneHand.count(1, true, false), true));     // a joiner not yet listed
        assertTrue(LoneHand.alone(LoneHand.count(2, false, true), true));                // a leaver still listed
        // The solo bonus lifts a chance of 40 to 100; without it, 40 stands.
        assertEquals(100.0, LoneHand.chance(40, 2, 1.5, true));
        assertEquals(40.0, LoneHand.chance(40, 2, 1.5, false));
        assertEquals(5, LoneHand.skillXp(3, 1.5, true));
        // A 1.25 multiplier reads as a 25 percent bonus.
        assertEquals(25, LoneHand.percent(1.25));
    }
}
