package no.garnera.ultimateskyblock.trader;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.eater.Eater;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallCatalog;

/** Reads the Eater's current stage and the hall's repair progress for the trader. */
final class EaterStage {
	private EaterStage() {
	}

	static int ordinal(MinecraftServer server) {
		// Without an active Eater the stage reads as 0, the same as the first stage.
		return Eater.active(server) ? Eater.stage(server).ordinal() : 0;
	}

	/** How many hall rooms have been mended. */
	static int mended(MinecraftServer server) {
		int n = 0;
		for (String id : HallCatalog.ROOM_IDS) {
			if (Hall.mended(server, id)) {
				n++;
			}
		}
		return n;
	}
}
