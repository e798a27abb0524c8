package no.garnera.ultimateskyblock.lead;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.Feature;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * A feature given by its id, its registration and its isolation check. The check only runs outside a Skyblock world.
 */
public record PrgFlagFeature(String id, Runnable registration, Function<MinecraftServer, List<String>> isolation) implements Feature {
	@Override
	public void register() {
		registration.run();
	}

	@Override
	public List<String> isolationProblems(MinecraftServer server) {
		// Inside a Skyblock world the check never runs, and no problems are reported.
		return SkyblockState.isSkyblock(server) ? List.of() : isolation.apply(server);
	}

	/**
	 * An isolation check that reports each of the given saved data types present in the world.
	 */
	@SafeVarargs
	static Function<MinecraftServer, List<String>> noState(String feature, SavedDataType<?>... types) {
		return server -> {
			List<String> out = new ArrayList<>();
			for (SavedDataType<?> type : types) {
				// Only data already present is reported, without creating it.
				if (server.getDataStorage().get(type) != null) {
					out.add(feature + " left " + type.id() + " in a world that is not Skyblock");
				}
			}
			return out;
		};
	}
}
