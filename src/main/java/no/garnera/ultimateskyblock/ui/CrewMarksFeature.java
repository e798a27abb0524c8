/*
 * Plugs the crew marks into the feature system, giving their id, registration and perf labels. It
 * reports one isolation problem when either mark team exists on a server that is not Skyblock, and
 * an empty list otherwise.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Feature wrapper for the crew marks. */
public final class CrewMarksFeature implements Feature {

    @Override public String id() { return "crew_marks"; }

    @Override public void register() { CrewMarks.register(); }

    @Override public List<String> isolationProblems(MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server) && CrewMarks.hasTeams(server)) {
            return List.of("crew mark scoreboard teams exist in a world that is not Skyblock");
        }
        return List.of();
    }

    @Override public List<String> perfLabels() { return CrewMarks.perfLabels(); }
}
