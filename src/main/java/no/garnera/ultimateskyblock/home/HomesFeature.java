/*
 * Plugs homes into the feature framework under the id "homes": registering hands off to Homes, and
 * the isolation check reports problems found by VisFeatures plus one more while Homes is not
 * inert.
 */
package no.garnera.ultimateskyblock.home;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** The homes feature: registration, isolation checks and performance labels. */
public final class HomesFeature implements Feature {

    @Override
    public String id() {
        return "homes";
    }

    @Override
    public void register() {
        Homes.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        List<String> out = new ArrayList<>(no.garnera.ultimateskyblock.trader.VisFeatures.homesIn(server));
        // A home still being watched or a Lodging Card request counts as homes being in use.
        if (!Homes.isInert()) {
            out.add("a home is watched or a Lodging Card was asked for");
        }
        return out;
    }

    @Override
    public List<String> perfLabels() {
        return List.of("homes.tick", "homes.comfort", "homes.light", "homes.residents");
    }
}
