/*
 * Plugs graves into the feature system under the id "graves"; registering only hooks
 * GraveTracker's events.
 */
package no.garnera.ultimateskyblock.grave;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** The graves feature; registers the grave tracker. */
public final class GravesFeature implements Feature {
    @Override
    public String id() {
        return "graves";
    }

    @Override
    public void register() {
        GraveTracker.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        // Always empty.
        return List.of();
    }
}
