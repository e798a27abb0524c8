/*
 * Answers ArenaRules' questions about blocks, lanterns, bells and distances from one ServerLevel.
 * Unloaded chunks and heights outside the build range read as air, so they never count as full,
 * lit or bell blocks. Distances are horizontal: homeDistance measures from the island position,
 * and placeDistance collects boxes for nearby islets, remains, far sites, relit spots and the
 * eaten spot, then returns the gap to the closest. An instance keeps the last chunk it looked up,
 * so it belongs to one scan pass and is not shared across threads.
 */
package no.garnera.ultimateskyblock.eater;

/**
 * ArenaRules' view of the live world. Only loaded chunks are read, and the
 * last chunk read is cached.
 */
final class Arena implements ArenaRules.Snapshot {
	private final net.minecraft.server.level.ServerLevel level;
	private final boolean whaleLantern;
	private final int placeDistance;
	private final net.minecraft.core.BlockPos home;

	// Last chunk read, keyed by its packed chunk coordinates.
	private long chunkKey = Long.MIN_VALUE;
	/**
	 * Null when the chunk wasn't loaded; that null is cached under its key too, so later reads in
	 * the same chunk skip the lookup.
	 */
	private net.minecraft.world.level.chunk.LevelChunk chunk;

	Arena(net.minecraft.server.level.ServerLevel level, boolean whaleLantern, int placeDistance) {
		this.level = level;
		this.whaleLantern = whaleLantern;
		this.placeDistance = placeDistance;
		net.minecraft.core.BlockPos h =
				no.garnera.ultimateskyblock.world.SkyblockState.get(level.getServer()).island();
		// Without a stored island, home distance is measured from block origin (0, 0).
		this.home = h == null ? net.minecraft.core.BlockPos.ZERO : h;
	}

	private net.minecraft.world.level.chunk.LevelChunk chunkAt(int x, int z) {
		// Chunk X fills the high 32 bits and chunk Z the low 32. For x = -1, z = 20 the chunks are
		// -1 and 1, giving 0xFFFFFFFF00000001. Block coordinates shifted by 4 stay far inside int
		// range, so the Long.MIN_VALUE starting key never matches a real chunk.
		long key = ((long) (x >> 4) << 32) | (((long) z >> 4) & 0xFFFFFFFFL);
		if (key != chunkKey) {
			chunkKey = key;
			chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
		}
		return chunk;
	}

	private net.minecraft.world.level.block.state.BlockState state(int x, int y, int z) {
		net.minecraft.world.level.chunk.LevelChunk c = chunkAt(x, z);
		if (c == null || level.isOutsideBuildHeight(y))
			return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
		return c.getBlockState(new net.minecraft.core.BlockPos(x, y, z));
	}

	@Override
	public boolean overworld() {
		return level.dimension() == net.minecraft.world.level.Level.OVERWORLD;
	}

	@Override
	public boolean loaded(int x, int z) {
		return chunkAt(x, z) != null;
	}

	@Override
	public boolean full(int x, int y, int z) {
		net.minecraft.world.level.block.state.BlockState s = state(x, y, z);
		if (s.isAir()) return false;
		// Only blocks whose collision shape fills the whole cube count; slabs, stairs and open
		// trapdoors do not.
		if (!net.minecraft.world.level.block.Block.isShapeFullBlock(
				s.getCollisionShape(level, new net.minecraft.core.BlockPos(x, y, z)))) return false;
		// A full block holding a container doesn't count.
		return !(s.getBlock() instanceof net.minecraft.world.level.block.EntityBlock)
				|| !(chunkAt(x, z).getBlockEntity(new net.minecraft.core.BlockPos(x, y, z))
						instanceof net.minecraft.world.Container);
	}

	@Override
	public boolean empty(int x, int y, int z) {
		return state(x, y, z).isAir();
	}

	@Override
	public boolean lantern(int x, int y, int z) {
		net.minecraft.world.level.block.state.BlockState s = state(x, y, z);
		if (s.isAir()) return false;
		// A hanging lantern never counts, even a lit one.
		if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING)
				&& s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING))
			return false;
		if (whaleLantern && s.is(no.garnera.ultimateskyblock.content.ModBlocks.WHALE_LANTERN)) return true;
		// Any copper lantern counts while lit, or always if it has no lit property.
		String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
				.getKey(s.getBlock()).getPath();
		// The match is on the id path suffix, so weathered variants such as exposed_copper_lantern
		// count too.
		return id.endsWith("copper_lantern")
				&& (!s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
				|| s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT));
	}

	@Override
	public boolean bell(int x, int y, int z) {
		return state(x, y, z).is(net.minecraft.world.level.block.Blocks.BELL);
	}

	@Override
	public double homeDistance(int x, int z) {
		// Height is ignored; only x and z are compared.
		return Math.hypot(x - home.getX(), z - home.getZ());
	}

	@Override
	public int airBelow(int x, int y, int z) {
		net.minecraft.world.level.chunk.LevelChunk c = chunkAt(x, z);
		if (c == null || level.isOutsideBuildHeight(y)) return 0;
		// Air from y down to the bottom of its section, if that section is all air.
		int index = level.getSectionIndex(y);
		net.minecraft.world.level.chunk.LevelChunkSection sec = c.getSection(index);
		if (!sec.hasOnlyAir()) return 0;
		// Counts y and every block beneath it down to the section floor. For y = 70 the section
		// starts at 64, giving 70 - 64 + 1 = 7. Sections below are not examined.
		return y - (level.getSectionYFromSectionIndex(index) << 4) + 1;
	}

	@Override
	public double placeDistance(int minX, int minZ, int maxX, int maxZ) {
		// Stays at Double.MAX_VALUE when there is no place at all, so any minimum distance is met.
		double nearest = Double.MAX_VALUE;
		net.minecraft.core.BlockPos centre = new net.minecraft.core.BlockPos(
				(minX + maxX) / 2, 64, (minZ + maxZ) / 2);
		// Search radius is the configured distance plus half the box diagonal, rounded up. A 20 by
		// 20 box has diagonal 28.28, half 14.14, so 15; with distance 32 the reach is 47.
		int reach = placeDistance + (int) Math.ceil(Math.hypot(maxX - minX, maxZ - minZ) / 2.0);
		// Every place the arena must keep away from.
		java.util.List<net.minecraft.world.level.levelgen.structure.BoundingBox> places = new java.util.ArrayList<>();
		no.garnera.ultimateskyblock.callback.IsletProximity.near(level, centre, reach)
				.ifPresent(r -> places.add(r.box()));
		// The nearest islet is added whatever its distance, besides any found within reach.
		no.garnera.ultimateskyblock.callback.IsletProximity.nearest(level, centre, null)
				.map(no.garnera.ultimateskyblock.callback.IsletRef::box).ifPresent(places::add);
		for (no.garnera.ultimateskyblock.lore.Remains.Site site : no.garnera.ultimateskyblock.lore.Remains.sites(level.getServer()))
			if (site.level() == level) places.add(site.box());
		no.garnera.ultimateskyblock.lore.LoreData lore =
				no.garnera.ultimateskyblock.lore.LoreState.peek(level.getServer()).data();
		for (no.garnera.ultimateskyblock.lore.LoreData.FarSite far : lore.farSites())
			places.add(new net.minecraft.world.level.levelgen.structure.BoundingBox(far.x(), far.y(), far.z(), far.x(), far.y(), far.z()));
		// Remains are keyed by chunk, relit spots by origin, both per dimension.
		for (String z : lore.remains()) {
			net.minecraft.world.level.levelgen.structure.BoundingBox chunk = chunkOf(z);
			if (chunk != null) places.add(chunk);
		}
		for (String id : lore.relit()) {
			net.minecraft.world.level.levelgen.structure.BoundingBox origin = originOf(id);
			if (origin != null) places.add(origin);
		}
		no.garnera.ultimateskyblock.eater.EaterData.Eaten eaten =
				no.garnera.ultimateskyblock.eater.EaterState.peek(level.getServer()).data().eaten().orElse(null);
		if (eaten != null) places.add(new net.minecraft.world.level.levelgen.structure.BoundingBox(
				eaten.x(), eaten.y(), eaten.z(), eaten.x(), eaten.y(), eaten.z()));
		// Distance to the nearest edge, not the nearest box centre.
		for (net.minecraft.world.level.levelgen.structure.BoundingBox place : places)
			nearest = Math.min(nearest, gap(place, minX, minZ, maxX, maxZ));
		return nearest;
	}

	/** Nearest horizontal edge distance between two inclusive boxes. */
	static double gap(net.minecraft.world.level.levelgen.structure.BoundingBox place,
			int minX, int minZ, int maxX, int maxZ) {
		// Each axis gives the gap between the facing edges, or 0 when the ranges overlap. A place
		// at minX 30 against a box ending at maxX 20, overlapping on z, gives dx 10, dz 0, gap 10.
		double dx = Math.max(Math.max(place.minX() - maxX, minX - place.maxX()), 0);
		double dz = Math.max(Math.max(place.minZ() - maxZ, minZ - place.maxZ()), 0);
		return Math.hypot(dx, dz);
	}

	private net.minecraft.world.level.levelgen.structure.BoundingBox chunkOf(String notation) {
		// Expects the dimension id, a colon, then chunk x,z. Entries for other dimensions and
		// malformed ones yield null and are skipped. Chunk 3,-2 becomes blocks 48..63 by -32..-17.
		String prefix = level.dimension().identifier() + ":";
		if (!notation.startsWith(prefix)) return null;
		String[] p = notation.substring(prefix.length()).split(",");
		try {
			if (p.length != 2) return null;
			int minX = Integer.parseInt(p[0].trim()) << 4;
			int minZ = Integer.parseInt(p[1].trim()) << 4;
			return new net.minecraft.world.level.levelgen.structure.BoundingBox(
					minX, 0, minZ, minX + 15, 0, minZ + 15);
		} catch (NumberFormatException e) { return null; }
	}

	private net.minecraft.world.level.levelgen.structure.BoundingBox originOf(String id) {
		String prefix = level.dimension().identifier() + ":";
		// Everything after the last colon must be x,y,z; the y value is ignored and the result is
		// a single column at x, z.
		int colon = id.lastIndexOf(':');
		if (!id.startsWith(prefix) || colon < 0) return null;
		String[] p = id.substring(colon + 1).split(",");
		try {
			if (p.length != 3) return null;
			int x = Integer.parseInt(p[0].trim());
			int z = Integer.parseInt(p[2].trim());
			return new net.minecraft.world.level.levelgen.structure.BoundingBox(
					x, 0, z, x, 0, z);
		} catch (NumberFormatException e) { return null; }
	}
}
