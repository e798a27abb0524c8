/*
 * Plugs ambitions into the feature framework: it supplies the feature id, registration that
 * delegates to Ambitions.register, and the perf label of the ambition tick. It also adds an
 * isolation check that reports ambition save data found in a world that is not a Skyblock world.
 */
package no.garnera.ultimateskyblock.ambition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Feature entry point for ambitions. */
public final class AmbitionsFeature implements Feature {

	@Override
	public String id() {
		return "ambitions";
	}

	@Override
	public void register() {
		Ambitions.register();
	}

	@Override
	public List<String> perfLabels() {
		return List.of(Ambitions.TICK_LABEL);
	}

	@Override
	public List<String> isolationProblems(MinecraftServer server) {
		if (SkyblockState.isSkyblock(server)) return List.of();
		// Ambition data saved in a world that is not a Skyblock world is a problem.
		Path file = server.getWorldPath(LevelResource.ROOT).resolve("data")
				.resolve("ultimateskyblock").resolve("ambitions.dat");
		// The check only tests whether the file exists; a Skyblock world reports no problems.
		return Files.exists(file)
				? List.of("ambitions.dat exists in a world that is not a Skyblock world") : List.of();
	}
}
