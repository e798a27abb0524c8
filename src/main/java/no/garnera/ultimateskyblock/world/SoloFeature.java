package no.garnera.ultimateskyblock.world;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/**
 * The solo feature: registers the lone-hand rules and reports no isolation problems.
 */
public final class SoloFeature implements Feature {
    @Override
    public String id() {
        return "solo";
    }

    @Override
    public void register() {
        LoneHand.register();
    }

    /**
     * Solo play shares no space with others, so there is never an isolation problem to report.
     */
    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        return List.of();
    }
}
