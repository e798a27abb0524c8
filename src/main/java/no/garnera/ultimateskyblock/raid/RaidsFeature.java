/*
 * Plugs the raid feature into the feature system under the id raids, delegating its registration
 * to the raid handlers.
 */
package no.garnera.ultimateskyblock.raid;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** Registers the raid feature. */
public final class RaidsFeature implements Feature {
	@Override
	public String id() {
		return "raids";
	}

	@Override
	public void register() {
		// Hooks server tick, start, stop and death events, plus raid trigger and totem handlers.
		Raids.register();
	}

	@Override
	// Raids report no isolation problems.
	public List<String> isolationProblems(MinecraftServer server) {
		return List.of();
	}
}
