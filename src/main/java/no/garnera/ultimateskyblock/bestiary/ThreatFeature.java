/*
 * Adds the threat layer to the feature set under the id "threat": registering wires Threat's
 * death, join and server-stop listeners, and it never reports an isolation problem.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** Registers the threat layer. */
public final class ThreatFeature implements Feature {

    @Override
    public String id() {
        return "threat";
    }

    @Override
    public void register() {
        Threat.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        return List.of();
    }
}
