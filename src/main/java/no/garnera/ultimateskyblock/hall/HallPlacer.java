package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * Places the Drowned Hall: the keel, the ruined shell and the rooms (template picked by restored
 * state), then refreshes the ledgers. Idempotent: once the Hall is placed, nothing more happens.
 */
public final class HallPlacer {

	private HallPlacer() {}

	/** How far the keel reaches below the Hall's floor. */
	private static final int KEEL_DEPTH = 6;

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(HallPlacer::ensure);
		// also runs whenever a player connects
		ServerPlayConnectionEvents.INIT.register((handler, server) -> ensure(server));
	}

	/**
	 * Idempotent: finds a free site and builds the Hall the first time the island is up, then
	 * stands still.
	 */
	public static void ensure(MinecraftServer server) {
		ServerLevel level = server.overworld();
		SkyblockConfig cfg = SkyblockConfig.get();
		if (level == null || !cfg.hallEnabled
				|| !no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen.isSkyblockOverworld(level)
				|| !no.garnera.ultimateskyblock.world.SkyblockState.get(server).islandPlaced()) return;
		Hall.migrate(server);
		HallStateData before = HallState.peek(server).data();
		// A placed Hall or newer state stops the work here, so repeated server starts and player
		// joins never build a second Hall.
		if (before.placed() || before.newer()) return;
		net.minecraft.core.BlockPos island = no.garnera.ultimateskyblock.world.SkyblockState.get(server).island();
		if (island == null) return;
		java.util.Optional<HallSiteRules.Site> found = HallSiteRules.site(island.getX(), island.getZ(),
				level.getSeed(), cfg.hallDistance, box -> free(level, box, island.getY()));
		if (found.isEmpty()) {
			no.garnera.ultimateskyblock.UltimateSkyblock.LOGGER
					.warn("No free site for the Drowned Hall: the Island Projects keep their 3.3 pages");
			return;
		}
		HallSiteRules.Site site = found.get();
		// The placement is stored before any block is built; if the stored state does not come
		// back as placed, nothing is built.
		HallState.get(server).update(d -> d.withPlaced(new no.garnera.ultimateskyblock.trader.VisitorsData.PosRef(
				level.dimension().identifier().toString(), site.cx(), island.getY(), site.cz()), site.dir()));
		HallStateData data = HallState.peek(server).data();
		if (!data.placed()) return;
		build(server, level, data);
		BundleSets.ensure(server);
		HallRepair.warm(server);
		HallDefence.warm(server);
	}

	/**
	 * Lays the keel, the whole Hall above it, then refreshes the ledgers.
	 */
	public static void build(MinecraftServer server, ServerLevel level, HallStateData data) {
		// The keel goes KEEL_DEPTH blocks below the floor, and the shell and rooms above it are
		// laid after it.
		place(level, data, "keel", 0, -KEEL_DEPTH, 0);
		place(level, data, "shell_ruin", 0, 0, 0);
		// Hearth first, then the other rooms
		List<HallData.Room> rooms = new ArrayList<>(HallCatalog.rooms());
		// False sorts before true, so only the hearth key is false and it comes first; the
		// remaining rooms keep their catalog order because the sort is stable.
		rooms.sort(Comparator.comparing(r -> !r.id().equals("hearth")));
		for (HallData.Room room : rooms) {
			String name = HallLayout.templateName(room.id());
			boolean restored = Hall.restored(server, room.id());
			// ruin and restored templates share the same layout origin
			int[] origin = HallLayout.origin(name);
			place(level, data, name + (restored ? "_restored" : "_ruin"), origin[0], 0, origin[1]);
		}
		Hall.refreshLedgers(server);
	}

	/** True when every block the site box checks is air; chunks are loaded for the check. */
	public static boolean free(ServerLevel level, HallSiteRules.Box b, int base) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		return HallSiteRules.clear(b, base, (x, y, z) -> {
			// The chunk is loaded to full status before the block is read, so a site in
			// ungenerated chunks is checked against real terrain rather than empty space.
			level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, true);
			return level.getBlockState(cursor.set(x, y, z)).isAir();
		});
	}

	/** Places one Hall template at the given layout offset, in the Hall's facing. */
	static void place(ServerLevel level, HallStateData data, String template, int lx, int ly, int lz) {
		place(level, data, template, lx, ly, lz, null);
	}

	/**
	 * As above, with an optional single processor; placing with a processor ignores entities.
	 */
	static boolean place(ServerLevel level, HallStateData data, String template, int lx, int ly, int lz,
			net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor proc) {
		return place(level, data, template, lx, ly, lz, proc == null ? List.of() : List.of(proc), false);
	}

	/**
	 * Re-lays a template through a whole processor chain, with knownShape set.
	 */
	static boolean lay(ServerLevel level, HallStateData data, String template, int lx, int ly, int lz,
			List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor> procs) {
		return place(level, data, template, lx, ly, lz, procs, true);
	}

	private static boolean place(ServerLevel level, HallStateData data, String template, int lx, int ly, int lz,
			List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor> procs,
			boolean knowShape) {
		net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate t = level
				.getStructureTemplateManager().get(Identifier.fromNamespaceAndPath("ultimateskyblock", "hall/" + template))
				.orElse(null);
		// A missing template is logged and skipped, and the build carries on with the remaining
		// templates.
		if (t == null) {
			no.garnera.ultimateskyblock.UltimateSkyblock.LOGGER.warn("Hall template {} is missing", template);
			return false;
		}
		int turns = HallSiteRules.turns(data.facing());
		net.minecraft.core.Vec3i size = t.getSize();
		net.minecraft.core.BlockPos a = HallLayout.world(data, lx, ly, lz);
		net.minecraft.core.BlockPos b = HallLayout.world(data, lx + size.getX() - 1, ly, lz + size.getZ() - 1);
		// The two opposite layout corners can swap under rotation, so the minimum of each axis
		// gives the true lowest corner in the world.
		net.minecraft.core.BlockPos corner = new net.minecraft.core.BlockPos(Math.min(a.getX(), b.getX()), a.getY(),
				Math.min(a.getZ(), b.getZ()));
		// Rotation values are taken by index, so turns are reduced modulo 4; floorMod keeps a
		// negative turn count in 0..3, for example -1 maps to 3.
		net.minecraft.world.level.block.Rotation rot = net.minecraft.world.level.block.Rotation.values()[Math.floorMod(turns, 4)];
		// The template is rotated about its own zero point, so the pivot is moved so that the
		// rotated footprint starts at the lowest corner.
		net.minecraft.core.BlockPos pivot = net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate
				.getZeroPositionWithTransform(corner, net.minecraft.world.level.block.Mirror.NONE,
				rot, size.getX(), size.getZ());
		net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings
				= new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
				.setRotation(rot).setMirror(net.minecraft.world.level.block.Mirror.NONE);
		// Entities are only skipped when at least one processor is given; with no processors the
		// template is placed with its default entity handling.
		if (!procs.isEmpty()) {
			settings.setIgnoreEntities(true);
			procs.forEach(settings::addProcessor);
		}
		// knownShape also changes the update flags passed to placeInWorld
		settings.setKnownShape(knowShape);
		// Flag 18 when the shape is known, otherwise 3; the knownShape setting and the flags are
		// both chosen from the same boolean, so they always agree.
		t.placeInWorld(level, pivot, pivot, settings, level.getRandom(), knowShape ? 18 : 3);
		return true;
	}
}
