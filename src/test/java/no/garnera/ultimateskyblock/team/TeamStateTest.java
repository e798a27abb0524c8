/*
 * Writes a team record on one server over a temp world, saves the overworld's data storage, then
 * reads it back through a fresh server on the same folder. The read-back depends on saveAndJoin
 * being called before the second server is made. The second server is never started; reading goes
 * through TeamState.get alone.
 */
package no.garnera.ultimateskyblock.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the team record saved with the world: members, counters, ghosts and their kept wakes across a restart. */
class TeamStateTest {

    @TempDir
    Path world;

    @Test
    void theTeamReadsBackAfterARestartAndALivingPlayerKeepsNoWake() {
        UUID ann = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        TeamState.KeptWake wake = new TeamState.KeptWake(Level.OVERWORLD, new BlockPos(1, 70, -3), 6, "keeper");
        MinecraftServer first = new MinecraftServer(world);
        TeamState team = TeamState.get(first);
        team.addMember(ann);
        team.add("ores", 5);
        // Counters take signed deltas: 5 then -2 reads back as 3.
        team.add("ores", -2);
        team.addDistinct("advancements", "a");
        team.setGhost(ann, true);
        team.keepWake(ann, wake);
        team.setGhost(bob, true);
        // The second member gets the same wake and is then revived, so only the first member keeps
        // it.
        team.keepWake(bob, wake);
        team.setGhost(bob, false);                                // revived: the wake goes
        // A negative hearts-lost value reads back as 0.
        team.setHeartsLost(bob, -4);
        first.overworld().getDataStorage().saveAndJoin();

        TeamState read = TeamState.get(new MinecraftServer(world));
        // Members come back as UUID strings, not UUIDs.
        assertEquals(Set.of(ann.toString()), read.members());
        assertEquals(3, read.counter("ores"));
        assertEquals(Set.of("a"), read.distinct("advancements"));
        assertTrue(read.isGhost(ann));
        assertEquals(Optional.of(wake), read.keptWake(ann));
        assertEquals(Optional.empty(), read.keptWake(bob));
        assertEquals(0, read.heartsLost(bob));
        assertEquals(1, read.openTier());                         // unset reads as tier 1
    }
}
