package no.garnera.ultimateskyblock.fishing;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Measures a fishing line's depth band and records a player's deepest
 * band reached.
 */
public final class DepthBands {
	private DepthBands() {
	}

	/** The band the angler's line hangs in: angler to bobber. */
	public static DepthBand of(VoidFishing.Line line) {
		// A bobber above the angler gives a negative depth, which falls in NONE.
		int depth = (int) Math.floor(
				line.angler().getY() - line.bobber().getY());
		return DepthBand.of(depth,
				SkyblockConfig.get().depthBandSizes);
	}

	/**
	 * Called when a catch lands: counts the band towards progress and,
	 * when the player reaches a deeper band than before, records it,
	 * emits a cue and notes it in telemetry.
	 */
	public static void landed(VoidFishing.Line line) {
		SkyblockConfig cfg = SkyblockConfig.get();
		if (!cfg.nightFishingEnabled || !SkyblockState.isSkyblock(line.level().getServer())) {
			return;
		}
		DepthBand band = of(line);
		ServerPlayer angler = line.angler();
		MinecraftServer server = line.level().getServer();
		no.garnera.ultimateskyblock.lore.LoreState state =
				no.garnera.ultimateskyblock.lore.LoreState.get(server);
		String who = angler.getUUID().toString();
		// The deepest band is read before anything is written, so this catch's own record cannot
		// hide that it went deeper.
		int before = DepthBand.deepest(state.data().atoms(), who);
		// Only DROP and deeper count towards the depth_bands progress entry.
		if (band.ordinal() >= 2) {
			no.garnera.ultimateskyblock.progress.Progress.distinct(
					angler, "depth_bands", band.id());
		}
		if (DepthBand.deeper(band, before)) {
			state.update(builder ->
					builder.atom(DepthBand.atom(who, band.index())));
			no.garnera.ultimateskyblock.lore.Cues.emit(
					line.level(), line.bobber(), "NOTABLE", "band.deeper");
			no.garnera.ultimateskyblock.run.Telemetry.note(
					server, "depth", band.id(), angler);
		}
	}
}
