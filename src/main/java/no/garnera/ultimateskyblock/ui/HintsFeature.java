/*
 * Connects the hint engine to the feature framework: register starts the owed-hint retry tick and
 * the onboarding triggers, perfLabels names the timer labels they report under, and
 * isolationProblems flags online players who carry saved hint state on a server that is not
 * running Skyblock.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The hints feature: the hint engine and the onboarding triggers. */
public final class HintsFeature implements Feature {
    @Override
    public String id() {
        return "hints";
    }

    @Override
    public void register() {
        Hints.register();
        OnboardingTriggers.register();
    }

    @Override
    public List<String> perfLabels() {
        return List.of("hints.retry", "onboarding.poll");
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        // In a Skyblock world, saved hint state is expected, so the list is returned empty.
        if (!SkyblockState.isSkyblock(server)) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.hasAttached(Hints.STATE)) {
                    problems.add("hint state saved for " + player.getGameProfile().name() + " in a world that is not Skyblock");
                }
            }
        }
        return problems;
    }
}
