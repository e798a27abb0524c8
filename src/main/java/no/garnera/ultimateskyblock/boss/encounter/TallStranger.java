package no.garnera.ultimateskyblock.boss.encounter;

import java.util.ArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.callback.IsletRef;
import no.garnera.ultimateskyblock.contract.Outside;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.Species;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The Tall Stranger rises on a nearby warped forest islet in the Nether, or at the edge of the home island on a new moon. */
public final class TallStranger {

	public static final String ID = "tall_stranger";
	/** The pass runs every five seconds. */
	static final int PASS_TICKS = 100;
	static final String KIND = "warped_forest";
	/** Horizontal distance from the home island that counts as home. */
	static final double HOME_RANGE = 32.0D;
	/** The moon phase of the new moon. */
	static final int NEW_MOON = 4;
	/** The highest block light the Stranger stands in. */
	static final int DARK = 7;

	/** Ring radii searched around the home island. */
	private static final int EDGE_FROM = 4;
	private static final int EDGE_TO = 30;

	private static boolean loggedMob;

	private TallStranger() {}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (server.getTickCount() % PASS_TICKS != 0 || !SkyblockConfig.get().bossesEnabled) return;
			try (var timer = Perf.time("bosses.tick")) {
				pass(server);
			}
		});
	}

	/** One pass over the rise conditions. */
	public static @Nullable Mob pass(MinecraftServer server) {
		var def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
		var cfg = SkyblockConfig.get();
		if (def == null || !cfg.bossesEnabled || !SkyblockState.isSkyblock(server)) return null;
		// A Nether islet near players is tried before the home night; a Nether with no players is
		// never searched.
		if (!Bosses.rolls(server, ID) || EncounterKit.alive(server, ID)) return null;
		// a Nether islet with players around is preferred; otherwise the home night may serve
		var nether = server.getLevel(Level.NETHER);
		var islet = nether == null || nether.players().isEmpty() ? null
		    : EncounterKit.isletNear(server, nether, KIND, cfg.strangerRangeBlocks);
		// The home night is checked only when no Nether islet qualified.
		boolean home = islet == null && homeNight(server);
		if (islet == null && !home) return null;
		String holder = Threat.holder(server).orElse(null);
		if (!BossRules.mayRise(holder, def.ownEvent())) {
			EncounterKit.waited(server, ID, holder);
			return null;
		}
		// The valley check applies only to the home rise, not to the Nether islet.
		if (home && Outside.valley(server)) return null;
		EncounterKit.notWaiting(ID);
		// An islet rise does not mark the night; only a home rise spends the new moon night.
		if (islet != null) return riseOnIslet(nether, def, islet);
		var level = server.overworld();
		var stranger = riseAtHome(level, def);
		if (stranger != null) BossState.get(server).setNight(ID, BossRules.day(level.getOverworldClockTime()));
		return stranger;
	}

	/** After midnight on a new moon not yet used, with a crew member near the home island. */
	static boolean homeNight(MinecraftServer server) {
		var level = server.overworld();
		long clock = level.getOverworldClockTime();
		// The night counts as used per day, so each new moon night allows at most one home rise.
		if (!BossRules.afterMidnight(clock) || Species.moonPhase(server) != NEW_MOON) return false;
		if (BossState.get(server).night(ID) == BossRules.day(clock)) return false;
		return crewAtHome(server, level) != null;
	}

	/** A crew member within HOME_RANGE of the home island horizontally, or null. */
	private static @Nullable ServerPlayer crewAtHome(MinecraftServer server, ServerLevel level) {
		var home = SkyblockState.get(server).island();
		for (var player : EncounterKit.crew(server, level)) {
			double dx = player.getX() - (home.getX() + 0.5D);
			double dz = player.getZ() - (home.getZ() + 0.5D);
			// Squared distances are compared to avoid a square root; 32 blocks horizontally is
			// 1024 squared.
			if (dx * dx + dz * dz <= HOME_RANGE * HOME_RANGE) return player;
		}
		return null;
	}

	/** The mob the row names; an unknown id is logged once. */
	private static @Nullable Mob make(ServerLevel level, Bosses.Def def) {
		var type = def.mob() == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(def.mob())).orElse(null);
		if (type == null) {
			// The warning is logged once per server process, not once per pass, to keep the log
			// from filling every five seconds.
			if (!loggedMob) {
				loggedMob = true;
				UltimateSkyblock.LOGGER.warn(
				    "The Tall Stranger's row names the mob '{}', which this game does not know: it does not rise", def.mob());
			}
			return null;
		}
		return type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob mob ? mob : null;
	}

	/** It stands on a spot inside the islet's box. */
	static @Nullable Mob riseOnIslet(ServerLevel level, Bosses.Def def, IsletRef islet) {
		var stranger = make(level, def);
		if (stranger == null) return null;
		var spot = EncounterKit.standing(level, stranger, islet.box());
		// A stranger with no place is discarded before it was added to the level.
		return spot == null ? discard(stranger) : appear(level, def, stranger, spot, false);
	}

	/** It stands at the edge of the home island. */
	static @Nullable Mob riseAtHome(ServerLevel level, Bosses.Def def) {
		var stranger = make(level, def);
		if (stranger == null) return null;
		var spot = edge(level, stranger, SkyblockState.get(level.getServer()).island());
		return spot == null ? discard(stranger) : appear(level, def, stranger, spot, true);
	}

	/** Discards a mob that found no place. */
	private static @Nullable Mob discard(Mob mob) {
		mob.discard();
		return null;
	}

	private static @Nullable Mob appear(ServerLevel level, Bosses.Def def, Mob stranger, BlockPos spot, boolean home) {
		stranger.snapTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, level.getRandom().nextFloat() * 360F, 0F);
		stranger.setPersistenceRequired();
		// at home it is tagged to leave at the boss dawn
		if (home) stranger.addTag("ultimateskyblock.boss_dawn");
		level.addFreshEntity(stranger);
		BossRise.raise(level, def, stranger);
		// If raising did not tag the mob as a boss, it is removed so a plain mob is not left
		// behind.
		if (Bosses.of(stranger).isEmpty()) { // the rig did not take
			stranger.discard();
			return null;
		}
		return stranger;
	}

	/**
	 * The first loaded, dry, dark column with solid footing the body fits on, walking square rings out from
	 * EDGE_FROM to EDGE_TO around the middle; columns more than 12 blocks above or below the middle are skipped.
	 */
	static @Nullable BlockPos edge(ServerLevel level, Mob mob, BlockPos master) {
		var dims = mob.getDimensions(mob.getPose());
		var ring = new ArrayList<BlockPos>();
		// Rings run from 4 to 30 blocks out, so the nearest ring with a fitting column wins;
		// within a ring, columns are tried in x then z order.
		for (int r = EDGE_FROM; r <= EDGE_TO; r++) {
			ring.clear();
			for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
				if (Math.max(Math.abs(dx), Math.abs(dz)) == r) ring.add(new BlockPos(master.getX() + dx, 0, master.getZ() + dz));
			for (var column : ring) {
				if (!level.isLoaded(column)) continue; // never load chunks for the search
				var top = new BlockPos(column.getX(),
				    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()), column.getZ());
				// Columns with no blocks report the minimum Y and are skipped, as are those more
				// than 12 blocks from the island's own height.
				if (top.getY() <= level.getMinY() || Math.abs(top.getY() - master.getY()) > 12) continue;
				var body = dims.makeBoundingBox(top.getX() + 0.5D, top.getY(), top.getZ() + 0.5D);
				// Unlike the islet spot, this check passes the mob itself to the collision test,
				// and a fluid at the standing block rules the column out.
				if (!level.noCollision(mob, body) || !level.getFluidState(top).isEmpty()) continue;
				if (level.getBlockState(top.below()).isAir()) continue; // a drop, not solid ground
				// Only block light counts, so daylight or moonlight does not rule out a spot.
				if (level.getBrightness(LightLayer.BLOCK, top) > DARK) continue;
				return top;
			}
		}
		return null;
	}
}
