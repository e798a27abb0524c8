package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * Chumming: junk (and, with the perk, seeds) thrown into the water
 * leaves a short-lived cloud that scales the bite wait of hooks inside
 * it ({@link AnglingRules#chumFactor}).
 *
 * <p>Clouds are kept in memory only and are cleared when the server
 * stops.
 */
public final class Chum {
	/** Items that always count as chum. */
	private static final Set<Item> JUNK = Set.of(
			Items.ROTTEN_FLESH, Items.BONE, Items.STRING, Items.STICK,
			Items.SPIDER_EYE, Items.FEATHER, Items.INK_SAC, Items.BOWL,
			Items.TRIPWIRE_HOOK, Items.LILY_PAD, Items.POPPED_CHORUS_FRUIT,
			Items.POISONOUS_POTATO);

	/** Seeds and crops: chum only once the player has the seed-chum
	 * perk. */
	private static final Set<Item> SEEDS = Set.of(
			Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS,
			Items.TORCHFLOWER_SEEDS, Items.PITCHER_POD, Items.WHEAT, Items.CARROT,
			Items.POTATO, Items.BEETROOT, Items.MELON_SLICE, Items.SWEET_BERRIES,
			Items.GLOW_BERRIES, Items.COCOA_BEANS);

	/** How often (in ticks) live clouds show their drift particles. */
	private static final int DRIFT_TICKS = 10;

	/** One chum cloud. */
	public record Cloud(
			ResourceKey<Level> dimension,
			Vec3 pos,
			int radius,
			long until,
			Item junk,
			UUID thrower) {
	}

	/** {@link #spread}'s three outcomes; THICK means nothing was
	 * thrown. */
	public enum Throw {
		NEW, RENEWED, THICK;

		/** Whether anything was thrown at all. */
		public boolean thrown() {
			return this != THICK;
		}
	}

	/** The live clouds. */
	private static final List<Cloud> CLOUDS = new ArrayList<>();

	private Chum() {
	}

	/** Wires the server tick that drifts and expires the clouds, and
	 * the wipe on server stop. */
	static void register() {
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK
				.register(Chum::tick);
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
				.register(server -> CLOUDS.clear());
	}

	/** Whether a stack is junk. */
	public static boolean junk(ItemStack stack) {
		return !stack.isEmpty() && JUNK.contains(stack.getItem());
	}

	/** Whether a stack is a chummable seed or crop. */
	public static boolean seeds(ItemStack stack) {
		return !stack.isEmpty() && SEEDS.contains(stack.getItem());
	}

	/**
	 * Whether this player's throw of this stack chums: junk always,
	 * seeds only with the seed-chum perk.
	 */
	public static boolean chum(ServerPlayer player, ItemStack stack) {
		return junk(stack) || (seeds(stack) && AnglingPerks.seedChum(player));
	}

	/** The live clouds in this level covering a point, expired ones
	 * skipped. */
	private static List<Cloud> near(ServerLevel level, Vec3 at) {
		// Game time is always read from the overworld, so deadlines set in any dimension share one
		// clock.
		long now = level.getServer().overworld().getGameTime();
		List<Cloud> near = new ArrayList<>();
		for (Cloud cloud : CLOUDS) {
			// A cloud whose deadline equals the current tick already counts as expired; the tick
			// sweep removes it at the same boundary.
			if (cloud.until > now
					&& cloud.dimension.equals(level.dimension())
					&& cloud.pos.distanceToSqr(at)
							<= (double) cloud.radius * cloud.radius) {
				near.add(cloud);
			}
		}
		return near;
	}

	/**
	 * The number of distinct throwers whose clouds cover this block.
	 */
	public static int clouds(ServerLevel level, BlockPos pos) {
		// A thrower with two overlapping clouds counts once, so the count is of people, not
		// clouds.
		Set<UUID> throwers = new HashSet<>();
		for (Cloud cloud : near(level, Vec3.atCenterOf(pos))) {
			throwers.add(cloud.thrower);
		}
		return throwers.size();
	}

	/**
	 * The wait factor for this water: the lone factor when a single
	 * thrower's cloud covers it and no other angler's hook is inside,
	 * otherwise the factor for the number of distinct throwers.
	 */
	public static double factor(ServerLevel level, BlockPos pos) {
		List<Cloud> near = near(level, Vec3.atCenterOf(pos));
		double[] table = SkyblockConfig.get().chumWait;
		int throwers = clouds(level, pos);
		// With exactly one thrower, every cloud in the list belongs to that thrower, so checking
		// the first one is enough.
		if (throwers == 1 && alone(level, near.getFirst())) {
			return AnglingRules.loneChumFactor(table);
		}
		return AnglingRules.chumFactor(throwers, table);
	}

	/** Whether no player other than the thrower has a hook within the
	 * cloud's radius. */
	private static boolean alone(ServerLevel level, Cloud cloud) {
		double radius = cloud.radius;
		// Only players in this level are checked, and the thrower's own hook never breaks the lone
		// case.
		for (ServerPlayer player : level.players()) {
			if (player.getUUID().equals(cloud.thrower)
					|| player.fishing == null) {
				continue;
			}
			// The hook's exact position is measured here, while the cloud test above uses the
			// centre of its block, so the two checks can disagree near the edge.
			if (player.fishing.position().distanceToSqr(cloud.pos)
					<= radius * radius) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Throws chum into the water at {@code at} with the configured
	 * radius and duration.
	 */
	static Throw spread(ServerLevel level, BlockPos at, Item junk, UUID thrower) {
		SkyblockConfig cfg = SkyblockConfig.get();
		return spread(level, at, junk, thrower, cfg.chumRadius, cfg.chumTicks);
	}

	/**
	 * Throws chum with an explicit radius and duration. A live cloud of
	 * the same thrower reaching this point is renewed; otherwise a new
	 * cloud is started unless the water already holds as many throwers'
	 * clouds as the wait table has entries.
	 */
	static Throw spread(ServerLevel level, BlockPos at, Item junk, UUID thrower,
			int radius, int ticks) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// Reading the time first keeps the renewal deadline and the liveness test on the same
		// tick.
		long now = level.getServer().overworld().getGameTime();
		Vec3 centre = Vec3.atCenterOf(at);

		ListIterator<Cloud> it = CLOUDS.listIterator();
		while (it.hasNext()) {
			Cloud cloud = it.next();
			if (cloud.thrower.equals(thrower)
					&& cloud.until > now
					&& cloud.dimension.equals(level.dimension())) {
				// The larger of the old and new radius decides the reach, so a smaller rethrow
				// still renews a wide cloud it lands in. For example, an old radius of 6 with a
				// new radius of 3 matches anything within 6 blocks.
				double reach = Math.max(cloud.radius, radius);
				if (cloud.pos.distanceToSqr(centre) <= reach * reach) {
					// Renewal keeps the cloud's place and takes the new
					// radius, deadline and junk.
					it.set(new Cloud(
							cloud.dimension, cloud.pos, radius,
							now + ticks, junk, thrower));
					level.sendParticles(
							new net.minecraft.core.particles.ItemParticleOption(
									net.minecraft.core.particles.ParticleTypes.ITEM, junk),
							cloud.pos.x, cloud.pos.y + 0.3, cloud.pos.z,
							16, 0.4, 0.2, 0.4, 0.08);
					return Throw.RENEWED;
				}
			}
		}

		// Overlap cap: no more throwers here than the wait table covers.
		if (clouds(level, at) >= cfg.chumWait.length) {
			return Throw.THICK;
		}

		// Hooks already inside the new cloud's radius.
		List<net.minecraft.world.entity.projectile.FishingHook> hooks =
				level.getEntitiesOfClass(net.minecraft.world.entity.projectile.FishingHook.class,
						new net.minecraft.world.phys.AABB(at).inflate(radius + 1),
						hook -> Vec3.atCenterOf(hook.blockPosition())
								.distanceToSqr(centre) <= (double) radius * radius);
		// Each hook's factor before the cloud, to detect the changes.
		double[] was = new double[hooks.size()];
		// Factors are taken before the cloud is added; taking them after the add would make every
		// ratio 1.
		for (int i = 0; i < hooks.size(); i++) {
			was[i] = factor(level, hooks.get(i).blockPosition());
		}
		CLOUDS.add(new Cloud(level.dimension(), centre, radius, now + ticks, junk,
				thrower));
		// Hooks whose factor dropped get their running wait shortened.
		for (int i = 0; i < hooks.size(); i++) {
			// The ratio is below 1 only when the wait got shorter. For example, 0.5 / 0.8 scales
			// the remaining wait to 62.5%.
			double is = factor(level, hooks.get(i).blockPosition());
			// A hook whose factor rose or stayed the same keeps its running wait; raising a wait
			// already under way is never done here.
			if (is < was[i]) {
				((VoidBobber) hooks.get(i)).ultimateskyblock$shorten(is / was[i]);
			}
		}
		level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
						net.minecraft.core.particles.ParticleTypes.ITEM, junk),
				centre.x, centre.y + 0.3, centre.z, 16, 0.4, 0.2, 0.4, 0.08);
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
				centre.x, centre.y + 0.3, centre.z, 12, 0.5, 0.1, 0.5, 0.1);
		return Throw.NEW;
	}

	/** A copy of the live clouds covering a point. */
	public static List<Cloud> at(ServerLevel level, BlockPos pos) {
		return List.copyOf(near(level, Vec3.atCenterOf(pos)));
	}

	/** Drops every cloud. */
	public static void clear() {
		CLOUDS.clear();
	}

	/**
	 * Shows the clouds' drift particles every {@link #DRIFT_TICKS}
	 * ticks and removes expired clouds and clouds whose level is gone.
	 */
	private static void tick(MinecraftServer server) {
		if (CLOUDS.isEmpty()) {
			return;
		}
		long now = server.overworld().getGameTime();
		// The server tick count drives drift timing, while the overworld game time drives expiry.
		boolean drift = server.getTickCount() % DRIFT_TICKS == 0;
		Iterator<Cloud> it = CLOUDS.iterator();
		while (it.hasNext()) {
			Cloud cloud = it.next();
			ServerLevel level = server.getLevel(cloud.dimension);
			// A cloud whose dimension is no longer loaded is dropped, not kept for later.
			if (cloud.until <= now || level == null) {
				it.remove();
			} else if (drift) {
				// Particle spread scales with the cloud's radius.
				double spread = cloud.radius / 10.0;
				level.sendParticles(
						new net.minecraft.core.particles.ItemParticleOption(
								net.minecraft.core.particles.ParticleTypes.ITEM, cloud.junk),
						cloud.pos.x, cloud.pos.y, cloud.pos.z,
						2, spread, 0.4, spread, 0.01);
				level.sendParticles(
						net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
						cloud.pos.x, cloud.pos.y, cloud.pos.z,
						4, spread * 1.5, 0.6, spread * 1.5, 0.0);
			}
		}
	}
}
