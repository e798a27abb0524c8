/*
 * Spawns the Lantern Thief boss on an islet near the crew after midnight. A server tick hook runs
 * pass every PASS_TICKS ticks. pass stops at the first failed gate: a live boss definition, after
 * midnight on a night not yet marked in BossState, no thief alive, the roll cadence, and the
 * threat holder. It then takes the first islet a crew member is near from qualifying and rolls the
 * nightly chance. rise builds the mob, places it with spot and rigs it as the boss. The night is
 * marked only on a failed chance roll or a successful rise, so a failed placement is tried again
 * on a later pass.
 */
package no.garnera.ultimateskyblock.boss.encounter;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.callback.IsletRef;
import no.garnera.ultimateskyblock.callback.IsletSignals;
import no.garnera.ultimateskyblock.callback.IsletSites;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** The Lantern Thief rises after midnight on a nearby islet while a crew member is close to it. */
public final class LanternThief {

	public static final String ID = "lantern_thief";
	/** A crew member must be within this many blocks of the islet centre for it to draw. */
	static final double RANGE = 48.0D;
	/**
	 * At 20 ticks a second, 100 ticks is one pass every five seconds.
	 */
	static final int PASS_TICKS = 100;

	private LanternThief() {}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// The hook also checks bossesEnabled so a disabled config skips the timer; pass checks
			// it again because it can be called directly.
			if (server.getTickCount() % PASS_TICKS != 0 || !SkyblockConfig.get().bossesEnabled) return;
			try (var timer = Perf.time("bosses.tick")) {
				pass(server);
			}
		});
	}

	/**
	 * Returns the risen thief, or null when any gate fails; the tick hook ignores the result.
	 */
	public static @Nullable Mob pass(MinecraftServer server) {
		var def = Bosses.def(ID).filter(Bosses.Def::live).orElse(null);
		var cfg = SkyblockConfig.get();
		if (def == null || !cfg.bossesEnabled || !SkyblockState.isSkyblock(server)) return null;
		var level = server.overworld();
		long clock = level.getOverworldClockTime();
		long night = BossRules.day(clock);
		var state = BossState.get(server);
		// A stored night equal to the current day number means this night has already been used.
		if (!BossRules.afterMidnight(clock) || state.night(ID) == night) return null;
		if (alive()) return null;
		// The cadence check weighs the last roll and the repeat days from the definition.
		if (!BossRules.rolls(def.tier(), def.tier(), state.lastRoll(ID), night, def.repeatDays())) return null;
		String holder = Threat.holder(server).orElse(null);
		if (!BossRules.mayRise(holder, def.ownEvent())) {
			Threat.waited(server, ID, holder);
			return null;
		}
		var islet = qualifying(server, level);
		if (islet == null) return null;
		// For example, with a chance of 0.25, a draw of 0.3 fails; the night is then marked, so no
		// further tries happen until the next night.
		if (level.getRandom().nextDouble() >= cfg.lanternThiefNightChance) {
			state.setNight(ID, night);
			return null;
		}
		var thief = rise(level, def, islet);
		// A null rise leaves the night unmarked, so the next pass may try again.
		if (thief != null) state.setNight(ID, night);
		return thief;
	}

	/**
	 * Scans the bosses BossRise tracks for a living, unremoved mob tagged with this boss id.
	 */
	private static boolean alive() {
		return BossRise.live().stream().anyMatch(mob ->
		    mob.isAlive() && !mob.isRemoved() && Bosses.of(mob).filter(ID::equals).isPresent());
	}

	/** The first candidate islet a crew member is in range of, or null. */
	static @Nullable IsletRef qualifying(MinecraftServer server, ServerLevel level) {
		var crew = crew(server, level);
		if (crew.isEmpty()) return null;
		// the first islet comes first; without one, the nearest islet of ring 1 or less stands in
		var candidates = new ArrayList<IsletRef>();
		var nearest = IsletProximity.first(server);
		// The fallback is used only when there is no first islet and the site data records no
		// first islet either.
		if (nearest.isEmpty() && IsletSites.peek(server).data().first().isEmpty())
			nearest = IsletProximity.nearest(level, SkyblockState.get(server).island(), null).filter(r -> r.ring() <= 1);
		nearest.ifPresent(candidates::add);
		// Adds each unlit ring-1 islet not already listed, so the first islet or its fallback is
		// always checked before them.
		for (var ref : IsletSites.all(level)) if (ref.ring() == 1 && candidates.stream()
		    .noneMatch(c -> c.id().equals(ref.id())) && !IsletSignals.lit(level, ref.id())) candidates.add(ref);
		for (var ref : candidates) {
			var centre = centre(ref);
			// A centre in an unloaded chunk is skipped rather than loaded.
			if (!level.isLoaded(centre)) continue;
			// Distance is horizontal because the player's own Y is used: a player 30 blocks east
			// and 40 north of the centre is 50 blocks away, outside the 48 range.
			for (var player : crew) if (Math.sqrt(player.distanceToSqr(
			    centre.getX() + 0.5D, player.getY(), centre.getZ() + 0.5D)) <= RANGE) return ref;
		}
		return null;
	}

	/**
	 * Living, non-spectator, non-fake players in the level whom TeamState does not mark as ghosts.
	 */
	private static List<ServerPlayer> crew(MinecraftServer server, ServerLevel level) {
		var team = TeamState.get(server);
		var out = new ArrayList<ServerPlayer>();
		for (var player : level.players()) {
			if (player instanceof FakePlayer || player.isSpectator() || !player.isAlive()) continue;
			if (!team.isGhost(player.getUUID())) out.add(player);
		}
		return out;
	}

	private static BlockPos centre(IsletRef ref) {
		var box = ref.box();
		return new BlockPos(box.getCenter().getX(), box.getCenter().getY(), box.getCenter().getZ());
	}

	/** Spawn the thief on the islet, bearing its hook. */
	static @Nullable Mob rise(ServerLevel level, Bosses.Def def, IsletRef islet) {
		var centre = centre(islet);
		// A missing or unknown mob id falls back to a witch.
		var type = def.mob() == null ? EntityTypes.WITCH : BuiltInRegistries.ENTITY_TYPE
		    .getOptional(Identifier.parse(def.mob())).orElse(EntityTypes.WITCH);
		// Aborts if the created entity is not a Mob.
		if (!(type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob thief)) return null;
		var spot = spot(level, thief, centre, islet.box());
		if (spot == null) return null; // no room to stand; tried again on a later pass
		thief.snapTo(spot.getX() + 0.5D, spot.getY(),
		    spot.getZ() + 0.5D, level.getRandom().nextFloat() * 360F, 0F);
		// Marked persistent so the boss does not despawn when players move away.
		thief.setPersistenceRequired();
		// the hook is never dropped
		thief.setCanPickUpLoot(false);
		thief.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.LANTERNHOOK));
		thief.setDropChance(EquipmentSlot.MAINHAND, 0F);
		level.addFreshEntity(thief);
		BossRise.raise(level, def, thief);
		// raise is expected to tag the mob with its boss id; without that tag the mob is removed
		// rather than left as a plain mob.
		if (Bosses.of(thief).isEmpty()) {
			thief.discard();
			return null; // the rig did not take
		}
		return thief;
	}

	/** The nearest spot around the centre the body fits on with solid footing, walking out ring by ring. */
	private static @Nullable BlockPos spot(ServerLevel level, Mob thief, BlockPos centre, BoundingBox box) {
		// Reach is half the smaller horizontal span minus one, held between 0 and 6: a 9-by-20 box
		// gives 9/2-1 = 3, a 30-wide box gives 6, and a 2-wide box tries only the centre.
		int reach = Math.max(0, Math.min(6, Math.min(box.getXSpan(), box.getZSpan()) / 2 - 1));
		for (int r = 0; r <= reach; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					// Keeps only cells on the square ring at distance r, so nearer rings are
					// always tried first.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					int x = centre.getX() + dx;
					int z = centre.getZ() + dz;
					// The heightmap gives the first open block above the column's top solid,
					// non-leaf block.
					var top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
					var body = thief.getDimensions(thief.getPose()).makeBoundingBox(top.getX() + 0.5D, top.getY(), top.getZ() + 0.5D);
					// A height at the level floor means an empty column; a body that collides does
					// not fit.
					if (top.getY() <= level.getMinY() || !level.noCollision(body)) continue;
					if (!level.getBlockState(top.below()).isAir()) return top; // solid footing, not a drop
				}
			}
		}
		return null;
	}
}
