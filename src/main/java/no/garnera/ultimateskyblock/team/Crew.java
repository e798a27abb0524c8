package no.garnera.ultimateskyblock.team;

import net.minecraft.server.MinecraftServer;

/// The crew count for the run's balance math: reads `max(1, online)` on every call with no
/// caching, so crew changes take effect on the next call.
public final class Crew {
	private Crew() {
	}

	/// Online players, floored at one.
	public static int online(MinecraftServer server) {
		// Floored at one so rates and divisions built on crew size never hit zero, even with
		// nobody online.
		return Math.max(1, server.getPlayerList().getPlayerCount());
	}
}
