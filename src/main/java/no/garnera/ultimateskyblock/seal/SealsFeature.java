/*
 * Plugs seals into the feature framework under the id "seals": registration hands off to
 * Seals.register, and the feature reports no isolation problems.
 */
package no.garnera.ultimateskyblock.seal;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

public final class SealsFeature implements Feature {
    @Override
    public String id() {
        return "seals";
    }

    @Override
    public void register() {
        Seals.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        return List.of();
    }
}
