/*
 * Exposes skill mastery as the feature "mastery"; registering it wires Mastery's join,
 * server-stop, leave and end-of-tick hooks, and it never reports isolation problems.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** Skill mastery ranks with rank signals and loot rewards. */
public final class MasteryFeature implements Feature {
    @Override
    public String id() {
        return "mastery";
    }

    @Override
    public void register() {
        Mastery.register();
    }

    @Override
    public List<String> isolationProblems(MinecraftServer server) {
        return List.of();
    }
}
