/*
 * Felling an unplaced log of a known wood with the Coppice perk can leave a stump, which is
 * recorded in WoodState against the player's ownership cap. Random ticks drive advance: a fresh
 * stump first sprouts, then grows a fungus, a 2 by 2 big tree or a single sapling tree, and a
 * failed growth restores the stump. A grown tree goes to grown, which tries containers touching a
 * base on the four horizontal sides or below. For each one, harvest gathers the trunk and crown,
 * checks the whole haul on a copied probe container, then clears the blocks, inserts the items and
 * resets the bases to fresh stumps. If no container can take everything, the tree stays and its
 * stumps stop being tracked.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.NetherFungusBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Skills;

import org.jspecify.annotations.Nullable;

/**
 * Coppice perk: felling a natural trunk can leave a stump that regrows its tree on random ticks and
 * harvests the grown tree into a touching container.
 */
public final class Coppice {

	/**
	 * Furthest sideways distance, in X or Z, that trunk logs may lie from the first base.
	 */
	private static final int TRUNK_REACH = 8;
	private static final int MAX_LOGS = 256;
	/**
	 * Checked only between crown waves, so the last wave can push the crown past this count.
	 */
	private static final int MAX_LEAVES = 768;
	private static final int LEAF_STEPS = 6;
	/**
	 * UP is left out because the tree grows above the stump.
	 */
	private static final Direction[] SIDES = {
			Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN };
	/**
	 * True only while growBig runs the big-tree grower, so other code can tell this growth from
	 * normal growth.
	 */
	private static boolean regrowing;

	private Coppice() {}

	/** Human-readable stump diagnostics for an inspected block. */
	public static String inspect(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!state.is(ModBlocks.STUMP)) return "No stump at the inspected block.";
		StumpBlock.Wood wood = state.getValue(StumpBlock.WOOD);
		// Needed for the only-big case: such a stump grows only as part of a complete square.
		BlockPos big = square(level, pos, wood);
		String growing;
		if (wood.onlyBig() && big == null) {
			growing = "Needs four matching stumps in a 2 by 2.";
		} else if (state.getValue(StumpBlock.STAGE) == 0) {
			growing = "Waiting for its sprout growth step.";
		} else {
			growing = "Sprouted; waiting for eligible growth with enough tree space.";
		}
		java.util.ArrayList<String> containers = new java.util.ArrayList<>();
		for (Direction dir : SIDES) {
			BlockPos at = pos.relative(dir);
			if (!level.hasChunkAt(at) || !(level.getBlockEntity(at) instanceof Container c)) continue;
			// Counts fully empty slots only, which is why the message warns that partial stacks
			// also matter.
			int empty = (int) IntStream.range(0, c.getContainerSize())
					.filter(slot -> c.getItem(slot).isEmpty()).count();
			containers.add(at.toShortString() + " (" + empty + " empty slots)");
		}
		return "Coppice: " + growing + " Touching containers: "
				+ (containers.isEmpty() ? "none; the tree stays for manual harvest" : String.join("; ", containers))
				+ ". Empty slots alone do not guarantee room for a whole harvest; compatible partial stacks also count."
				+ " Only loaded, random-ticking chunks grow. No passive skill XP.";
	}

	static int max(ServerPlayer player) {
		SkyblockConfig cfg = SkyblockConfig.get();
		// The cap depends on the configured coppice, pollard and bonsai limits, on honed Coppice
		// and on the Bonsai perk.
		return WoodRules.stumpMax(cfg.coppiceMax, cfg.pollardMax, cfg.bonsaiMax,
				Honed.has(player, Perk.COPPICE), Perk.BONSAI.has(player));
	}

	/** Turns the felled spot of an unplaced log into a stump when the Coppice perk allows it. */
	static boolean fell(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState log) {
		// Fake players, players not earning skills, players without the perk and player-placed
		// logs never make stumps.
		if (player instanceof FakePlayer || !Skills.earning(player) || !Perk.COPPICE.has(player)
				|| PlacedBlocks.isPlaced(level, pos)) return false;
		StumpBlock.Wood wood = StumpBlock.Wood.of(log.getBlock());
		// The log must already be gone, and the wood's sapling must be able to survive on that
		// spot.
		if (wood == null || !level.getBlockState(pos).isAir()
				|| !wood.sapling().defaultBlockState().canSurvive(level, pos)) return false;
		boolean pollard = Honed.has(player, Perk.COPPICE);
		boolean otherTrunk = false;
		boolean otherStump = false;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos next = pos.relative(dir);
			BlockState there = level.getBlockState(next);
			otherTrunk |= there.is(log.getBlock()) && !PlacedBlocks.isPlaced(level, next);
			otherStump |= there.is(ModBlocks.STUMP) && there.getValue(StumpBlock.WOOD) == wood;
		}
		// Without honed Coppice, only a lone trunk of a wood that is not pollard-only becomes a stump.
		if ((otherTrunk || wood.pollard()) && !pollard) return false;
		// Only-big woods need a neighbouring natural trunk or a matching stump, so the spot can
		// join a 2 by 2.
		if (wood.onlyBig() && !otherTrunk && !otherStump) return false;
		// While Timberjack is felling, a lone trunk of a non-fungus wood makes no stump.
		if (Timberjack.felling() && !otherTrunk && !otherStump && !wood.fungus()) return false;
		WoodState state = WoodState.get(level.getServer());
		int max = max(player);
		// Stumps and bonsai pots the player already owns are counted against the cap before a new
		// one is placed.
		if (state.stumps(level.getServer(), player.getUUID(), max, Coppice::is) >= max) return false;
		level.setBlock(pos, ModBlocks.STUMP.defaultBlockState().setValue(StumpBlock.WOOD, wood), Block.UPDATE_ALL);
		state.putStump(new WoodState.Spot(WoodState.dimension(level), pos.immutable(),
				player.getUUID(), wood.getSerializedName()));
		// One deed per stump placed.
		Deeds.kind(player, Perk.COPPICE, 1, wood.getSerializedName());
		level.playSound(null, pos, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8f, 0.8f);
		return true;
	}

	/** Both stumps and bonsai pots count against one shared ownership cap. */
	static boolean is(BlockState state) {
		return state.is(ModBlocks.STUMP) || state.is(ModBlocks.BONSAI_POT);
	}

	static void broken(ServerLevel level, BlockPos pos) {
		WoodState.get(level.getServer()).removeStump(level, pos);
	}

	/** Random-tick growth: a fresh stump sprouts first; a sprout then tries to grow its tree. */
	public static void advance(ServerLevel level, BlockPos pos, BlockState stump, RandomSource random) {
		if (stump.getValue(StumpBlock.STAGE) == 0) {
			// Only the stage changes, so the update skips the visual refresh.
			level.setBlock(pos, stump.setValue(StumpBlock.STAGE, 1), Block.UPDATE_INVISIBLE);
			return;
		}
		StumpBlock.Wood wood = stump.getValue(StumpBlock.WOOD);
		if (wood.fungus()) {
			growFungus(level, pos, stump, wood, random);
			return;
		}
		BlockPos big = wood.mayBeBig() ? square(level, pos, wood) : null;
		if (big != null) {
			// A square grows only once all four stumps have sprouted; until then the stump returns
			// without growing a small tree.
			if (sprouted(level, big)) growBig(level, big, wood, random);
			return;
		}
		if (wood.onlyBig() || !(wood.sapling() instanceof SaplingBlock sapling)) return;
		// Passing a stage 1 sapling state makes advanceTree attempt the tree at once rather than
		// first raising the stage.
		sapling.advanceTree(level, pos, sapling.defaultBlockState().setValue(SaplingBlock.STAGE, 1), random);
		// Growth counts as successful only if a log now stands at the base; otherwise the stump
		// state is written back.
		if (!level.getBlockState(pos).is(wood.log())) {
			level.setBlock(pos, stump, Block.UPDATE_ALL);
			return;
		}
		grown(level, java.util.List.of(pos), wood);
	}

	/** The north-west corner of a 2 by 2 of matching stumps that includes pos, or null if there is none. */
	static @Nullable BlockPos square(ServerLevel level, BlockPos pos, StumpBlock.Wood wood) {
		// Tries the four squares that contain pos. For pos (10, 64, 10) the corners are (9, 64,
		// 9), (9, 64, 10), (10, 64, 9) and (10, 64, 10), in that order, and the first complete
		// square wins.
		for (int ox = -1; ox <= 0; ox++) {
			for (int oz = -1; oz <= 0; oz++) {
				BlockPos origin = pos.offset(ox, 0, oz);
				boolean all = true;
				for (BlockPos p : four(origin)) {
					BlockState state = level.getBlockState(p);
					all &= state.is(ModBlocks.STUMP) && state.getValue(StumpBlock.WOOD) == wood;
				}
				if (all) return origin;
			}
		}
		return null;
	}

	/** The corner and its east, south and south-east neighbours, corner first. */
	private static java.util.List<BlockPos> four(BlockPos origin) {
		return java.util.List.of(origin, origin.east(), origin.south(), origin.south().east());
	}

	/** True once every stump of the 2 by 2 has sprouted. */
	private static boolean sprouted(ServerLevel level, BlockPos origin) {
		for (BlockPos p : four(origin)) {
			// Called only after square found four stumps, so every block has a STAGE property.
			if (level.getBlockState(p).getValue(StumpBlock.STAGE) == 0) return false;
		}
		return true;
	}

	/** Turns the 2 by 2 into saplings and grows a big tree; puts the stumps back if it fails. */
	private static void growBig(ServerLevel level, BlockPos origin, StumpBlock.Wood wood, RandomSource random) {
		if (!(wood.sapling() instanceof SaplingBlock sapling)) return;
		java.util.List<BlockPos> bases = four(origin);
		java.util.List<BlockState> before = new java.util.ArrayList<>();
		BlockState grow = sapling.defaultBlockState().setValue(SaplingBlock.STAGE, 1);
		for (BlockPos p : bases) {
			before.add(level.getBlockState(p));
			// Saplings are set silently so the grower sees a 2 by 2 of saplings; the earlier
			// states are kept for rollback.
			level.setBlock(p, grow, Block.UPDATE_INVISIBLE);
		}
		boolean grew;
		regrowing = true;
		// The finally block clears regrowing even if the grower throws.
		try {
			grew = GroveTender.grower(grow) != null
					&& GroveTender.grower(grow).growTree(level, level.getChunkSource().getGenerator(),
					origin, grow, random);
		} finally { regrowing = false; }
		// If nothing grew or the corner is not a log, all four original stump states are restored.
		if (!grew || !level.getBlockState(origin).is(wood.log())) {
			for (int i = 0; i < bases.size(); i++)
				level.setBlock(bases.get(i), before.get(i), Block.UPDATE_ALL);
			return;
		}
		grown(level, bases, wood);
	}

	/** Plants the fungus and bonemeals it; puts the stump back if no stem grew. */
	private static void growFungus(ServerLevel level, BlockPos pos, BlockState stump,
			StumpBlock.Wood wood, RandomSource random) {
		if (!(wood.sapling() instanceof NetherFungusBlock fungus)) return;
		BlockState grown = fungus.defaultBlockState();
		level.setBlock(pos, grown, Block.UPDATE_INVISIBLE);
		// Bonemeal is applied once, and only if the fungus accepts it.
		if (fungus.isValidBonemealTarget(level, pos, grown, BonemealSource.INTERACTION))
			fungus.performBonemeal(level, random, pos, grown, BonemealSource.INTERACTION);
		if (!level.getBlockState(pos).is(wood.log())) {
			level.setBlock(pos, stump, Block.UPDATE_ALL);
			return;
		}
		grown(level, java.util.List.of(pos), wood);
	}

	public static boolean regrowing() {
		return regrowing;
	}

	/**
	 * Harvests the grown tree into the first touching container that can take all of it and turns the
	 * bases back into fresh stumps.
	 */
	private static void grown(ServerLevel level, java.util.List<BlockPos> bases, StumpBlock.Wood wood) {
		WoodState state = WoodState.get(level.getServer());
		WoodState.Spot owner = null;
		// The owner is the first base that WoodState still tracks; it can remain null.
		for (BlockPos p : bases) owner = owner == null ? state.stump(level, p) : owner;
		for (BlockPos base : bases) {
			for (Direction dir : SIDES) {
				BlockPos source = base.relative(dir);
				// In a 2 by 2, a side pointing at another base is not a container side, and spots
				// with no container are skipped.
				if (bases.contains(source) || HopperBlockEntity.getContainerAt(level, source) == null) continue;
				// A container that cannot take the whole haul is passed over and the next side is
				// tried.
				if (!harvest(level, bases, wood, source, dir, owner)) continue;
				BlockState sprout = ModBlocks.STUMP.defaultBlockState().setValue(StumpBlock.WOOD, wood)
						.setValue(StumpBlock.STAGE, 0);
				// Bases go back to stage 0 stumps, so the cycle restarts from sprouting.
				for (BlockPos p : bases) level.setBlock(p, sprout, Block.UPDATE_ALL);
				level.playSound(null, bases.getFirst(), SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
				return;
			}
		}
		// No container took the whole harvest: the tree stays and its stumps are no longer tracked.
		for (BlockPos p : bases) state.removeStump(level, p);
	}

	private static boolean harvest(ServerLevel level, java.util.List<BlockPos> bases, StumpBlock.Wood wood,
			BlockPos sourcePos, Direction source, WoodState.@Nullable Spot owner) {
		Container container = HopperBlockEntity.getContainerAt(level, sourcePos);
		if (container == null) return false;
		Block log = wood.log();
		// The trunk and crown are gathered again for each container tried.
		java.util.List<BlockPos> trunk = trunk(level, bases, log);
		java.util.List<BlockPos> crown = crown(level, trunk, wood.fungus());
		java.util.List<ItemStack> items = new java.util.ArrayList<>();
		// Logs are packed into stacks of up to 64: a 130-log trunk gives stacks of 64, 64 and 2.
		for (int left = trunk.size(); left > 0; left -= 64)
			items.add(new ItemStack(log.asItem(), Math.min(64, left)));
		for (BlockPos leaf : crown) {
			for (ItemStack drop : Block.getDrops(level.getBlockState(leaf), level, leaf, null)) {
				// For trees only sticks and apples are kept, so saplings are dropped from the
				// haul; for fungi everything except crimson and warped fungus is kept.
				boolean mundane = wood.fungus()
						? !drop.is(Items.CRIMSON_FUNGUS) && !drop.is(Items.WARPED_FUNGUS)
						: drop.is(Items.STICK) || drop.is(Items.APPLE);
				if (mundane) items.add(drop);
			}
		}
		// The items enter through the container's face that points back at the base.
		Direction insertion = source.getOpposite();
		// The fit test runs before any block is removed, so a refusal leaves the tree untouched.
		if (!fits(container, items, insertion)) return false;
		for (BlockPos leaf : crown) level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		for (BlockPos p : trunk) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		for (ItemStack stack : items) {
			ItemStack left = HopperBlockEntity.addItem(null, container, stack, insertion);
			// Anything the container still refuses is dropped as an item above the container.
			if (!left.isEmpty()) Block.popResource(level, sourcePos.above(), left);
		}
		container.setChanged();
		// The owner earns deed progress equal to the number of logs harvested.
		if (owner != null) WoodcuttingPerks.deed(level.getServer(), owner.owner(),
				Perk.COPPICE, 0, trunk.size());
		return true;
	}

	static boolean fits(Container container, java.util.List<ItemStack> required, Direction insertion) {
		// A throwaway copy of the container that keeps its face, slot and stack-size rules, so the fit
		// test leaves the real contents untouched.
		class Probe extends net.minecraft.world.SimpleContainer implements WorldlyContainer {
			/**
			 * The probe has the same slot count as the real container.
			 */
			Probe() { super(container.getContainerSize()); }
			@Override public int[] getSlotsForFace(Direction side) {
				return container instanceof WorldlyContainer sided ? sided.getSlotsForFace(side)
						: IntStream.range(0, getContainerSize()).toArray();
			}
			@Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
				return !(container instanceof WorldlyContainer sided) || sided.canPlaceItemThroughFace(slot, stack, side);
			}
			@Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
			@Override public boolean canPlaceItem(int slot, ItemStack stack) { return container.canPlaceItem(slot, stack); }
			@Override public int getMaxStackSize() { return container.getMaxStackSize(); }
			@Override public int getMaxStackSize(ItemStack stack) { return container.getMaxStackSize(stack); }
		}
		net.minecraft.world.SimpleContainer probe = new Probe();
		// The copied stacks let insertions build up on the probe, so later items see the space
		// earlier ones used.
		for (int i = 0; i < container.getContainerSize(); i++)
			probe.setItem(i, container.getItem(i).copy());
		for (ItemStack item : required) {
			// Fails as soon as any item cannot be inserted in full.
			if (!HopperBlockEntity.addItem(null, probe, item.copy(), insertion).isEmpty()) return false;
		}
		return true;
	}

	/** Connected logs from the bases upward, within TRUNK_REACH sideways of the first base and MAX_LOGS in total. */
	private static java.util.List<BlockPos> trunk(ServerLevel level, java.util.List<BlockPos> bases, Block log) {
		java.util.List<BlockPos> result = new java.util.ArrayList<>();
		// Seeding seen with the bases queues each base exactly once.
		Set<BlockPos> seen = new HashSet<>(bases);
		Deque<BlockPos> queue = new ArrayDeque<>(bases);
		BlockPos base = bases.getFirst();
		// Breadth-first search that stops after MAX_LOGS logs; non-log blocks are dequeued but not
		// expanded.
		while (!queue.isEmpty() && result.size() < MAX_LOGS) {
			BlockPos pos = queue.poll();
			if (!level.getBlockState(pos).is(log)) continue;
			result.add(pos);
			// Searches the 3 by 3 layer at the current height and the one above it, so branches
			// that rise diagonally are followed.
			for (BlockPos next : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 1, 1))) {
				BlockPos p = next.immutable();
				// Positions below the base, or more than TRUNK_REACH from the first base in X or
				// Z, are never queued.
				if (p.getY() < base.getY() || Math.abs(p.getX() - base.getX()) > TRUNK_REACH
						|| Math.abs(p.getZ() - base.getZ()) > TRUNK_REACH || !seen.add(p)) continue;
				queue.add(p);
			}
		}
		return result;
	}

	/** Natural leaves (or wart blocks and shroomlights) within LEAF_STEPS of the trunk, skipping placed blocks. */
	private static java.util.List<BlockPos> crown(ServerLevel level, java.util.List<BlockPos> trunk, boolean fungus) {
		java.util.List<BlockPos> result = new java.util.ArrayList<>();
		Set<BlockPos> seen = new HashSet<>(trunk);
		java.util.List<BlockPos> wave = new java.util.ArrayList<>(trunk);
		// Each wave adds crown blocks one face step farther from the trunk, for at most LEAF_STEPS
		// waves.
		for (int i = 0; i < LEAF_STEPS && !wave.isEmpty() && result.size() < MAX_LEAVES; i++) {
			java.util.List<BlockPos> next = new java.util.ArrayList<>();
			for (BlockPos pos : wave) {
				for (Direction dir : Direction.values()) {
					BlockPos p = pos.relative(dir);
					BlockState state = level.getBlockState(p);
					boolean part = fungus
							? state.is(BlockTags.WART_BLOCKS) || state.is(Blocks.SHROOMLIGHT)
							: WoodcuttingPerks.naturalLeaves(state);
					// Every neighbour is marked seen even when it is not crown, so it is never
					// tested again; only crown blocks continue the spread.
					if (seen.add(p) && part && !PlacedBlocks.isPlaced(level, p)) {
						result.add(p);
						next.add(p);
					}
				}
			}
			wave = next;
		}
		return result;
	}
}
