/*
 * Plugs the crew-scaling feature into the core feature set: its id is "crewscale", registering it
 * calls BossScale.register(), and it reports no isolation problems for any server.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** Crew scaling feature; registers the boss scaling hooks. */
public final class CrewscaleFeature implements Feature {
    @Override
    public String id() {
        return "crewscale";
    }

    @Override
    public void register() {
        BossScale.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        return List.of();
    }
}
