/*
 * Plugs the turn into the feature framework under the id "turn", the same key Turn passes to
 * Features.flag and guard, and exposes the "turn.tick" label that Turn times with Perf. In a world
 * that is not Skyblock, isolationProblems reports a turn.dat file under data/ultimateskyblock;
 * Skyblock worlds report nothing.
 */
package no.garnera.ultimateskyblock.turn;

import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class TurnFeature implements Feature {
	@Override
	public String id() {
		return "turn";
	}

	@Override
	public void register() {
		Turn.register();
		TurnCommands.register();
	}

	@Override
	public java.util.List<String> perfLabels() {
		return java.util.List.of("turn.tick");
	}

	@Override
	public List<String> isolationProblems(MinecraftServer server) {
		if (SkyblockState.isSkyblock(server)) {
			return List.of();
		}
		java.nio.file.Path file = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
			.resolve("data").resolve("ultimateskyblock").resolve("turn.dat");
		return java.nio.file.Files.exists(file)
			? List.of("turn.dat exists in a world that is not a Skyblock world")
			: List.of();
	}
}
