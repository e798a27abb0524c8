package no.garnera.ultimateskyblock.contract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The evidence layer: places a drawn contract's clues, detects the
 *  examinations that crack it open, and trails particles from the
 *  unexamined clues. */
public final class Evidence {
	/** Clue spread radius, in blocks. */
	private static final int SPREAD = 12;
	/**
	 * Starts far in the past so the first EVIDENCE tick always passes trailDue: tick 0 minus -1000
	 * is 1000, well over 80.
	 */
	private static long lastTrail = -1000L;
	/**
	 * True while a placement job sits in the work queue; stops the tick from submitting a second
	 * job for the same notice.
	 */
	private static boolean queued;

	private Evidence() {
	}

	public static void register() {
		// Static state outlives a world, so it is reset on stop; a stale queued flag would block
		// placement in the next world.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			queued = false;
			lastTrail = -1000L;
		});
		ServerTickEvents.END_SERVER_TICK.register(Evidence::tick);

		// Examine: using a block with an empty main hand, or breaking it
		// (read via the After event).
		UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
			// Only a bare main hand examines, so using an item on a block keeps its normal
			// behaviour. SUCCESS consumes the click only when a clue was hit.
			if (player instanceof ServerPlayer sp && hand == InteractionHand.MAIN_HAND
					&& sp.getMainHandItem().isEmpty()
					&& examine(sp, hit.getBlockPos())) {
				return InteractionResult.SUCCESS;
			}
			return InteractionResult.PASS;
		});
		// Breaking a clue also examines it; the result is ignored because the break has already
		// happened.
		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
			if (player instanceof ServerPlayer sp) {
				examine(sp, pos);
			}
		});
	}

	private static void tick(MinecraftServer server) {
		// Runs once per 20 ticks; the trail cadence below is then measured in whole seconds.
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		var cfg = SkyblockConfig.get();
		if (!cfg.contractsEnabled || !SkyblockState.isSkyblock(server)) {
			return;
		}
		Features.guard("contracts", () -> {
			try (var ignored = Perf.time("contract.tick")) {
			// Reads the state without marking it changed; every write goes through
			// NoticeState.get(...).update.
			var open = NoticeState.peek(server).data().open();
			if (open.isEmpty()) {
				return;
			}
			var o = open.get();
			var notice = Notices.all().get(o.id());
			var level = server.getLevel(ResourceKey.create(
					Registries.DIMENSION, Identifier.parse(o.dim())));
			if (notice == null || level == null) {
				return;
			}
			BlockPos site = new BlockPos(o.x(), o.y(), o.z());
			// Clues wait for a non-spectator within the reveal radius of
			// the site (horizontal distance only).
			int reveal = cfg.noticeRevealRadius;
			// The distance uses the player's own Y, so height difference is ignored and only the
			// horizontal gap counts against reveal squared.
			boolean near = level.players().stream().anyMatch(p ->
					!p.isSpectator() && p.distanceToSqr(site.getX() + 0.5,
							p.getY(), site.getZ() + 0.5)
							<= (double) reveal * reveal);
			// Needs the chunks from -4 to +20 loaded: standing() scans site+8 plus or minus
			// SPREAD, giving -4..+20.
			if (o.phase().equals("DRAWN") && near && !queued
					&& level.hasChunksAt(site.offset(-4, 0, -4), site.offset(20, 0, 20))) {
				// Placement runs through the work queue, not in the tick.
				queued = WorkQueue.submit(Evidence.class, 64, () -> {
					queued = false;
					// Re-reads the open notice when the job runs, since it may have moved on; o is
					// only the fallback when none is open.
					Features.guard("contracts", () -> place(level, notice,
							NoticeState.peek(server).data().open().orElse(o)));
				});
			} else if (o.phase().equals("EVIDENCE")
					&& EvidenceRules.trailDue(server.getTickCount(), lastTrail)) {
				// Stamped before trail() runs, so an exception there still waits a full cadence
				// before the next beat.
				lastTrail = server.getTickCount();
				trail(level, o);
			}
			}
		});
	}

	/** Place the clues once: on existing blocks for a ghost notice, else
	 *  on standable ground around the site. */
	public static void place(ServerLevel level, Notice notice, NoticeData.Open open) {
		// The work queue may run this long after placement was requested:
		// only a notice still in the DRAWN phase is placed.
		if (!open.phase().equals("DRAWN") || !SkyblockConfig.get().contractsEnabled) {
			return;
		}
		BlockPos site = new BlockPos(open.x(), open.y(), open.z());
		List<Long> positions = new ArrayList<>();
		int examined = 0;
		// Ghost clues mark blocks that already stand: resolve each to an
		// existing block nearby, else that clue counts as examined.
		if (!notice.ghost().isEmpty()) {
			// Every clue gets a position so evidence indices line up with notice.evidence; a
			// missing block falls back to the site.
			for (int i = 0; i < notice.evidence().size(); i++) {
				BlockPos found = findExisting(level, site,
						blockOf(notice.evidence().get(i)));
				positions.add((found != null ? found : site).asLong());
				if (found == null) {
					examined = EvidenceRules.with(examined, i);
				}
			}
		} else {
			List<BlockPos> stands = standing(level, site);
			List<int[]> cells = new ArrayList<>();
			for (BlockPos p : stands) {
				cells.add(new int[] {p.getX(), p.getZ()});
			}
			// Seeded by world and notice, so the same notice in the same world picks the same
			// spots.
			long seed = level.getSeed() * 31 + notice.id().hashCode();
			List<Integer> chosen = EvidenceRules.pick(seed, cells, 3, 2);
			// Relaxes the spacing from 2 down to 1 and then 0, until three spots are found or the
			// spacing cannot shrink further.
			int apart = 1;
			while (chosen.size() < 3 && apart >= 0) {
				chosen = EvidenceRules.pick(seed, cells, 3, apart--);
			}
			for (int i = 0; i < notice.evidence().size(); i++) {
				if (chosen.size() <= i) {
					// Once chosen runs short, every later index also takes the site and is marked
					// examined.
					positions.add(site.asLong());  // too few standable cells: counted as examined
					examined = EvidenceRules.with(examined, i);
					continue;
				}
				BlockPos at = stands.get(chosen.get(i));
				Block b = blockOf(notice.evidence().get(i));
				// An air clue places nothing; it only marks a spot to examine by hand.
				if (b != Blocks.AIR) {
					// UPDATE_INVISIBLE skips neighbour updates, so the placed block does not set
					// off physics around it.
					level.setBlock(at, b.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
				}
				positions.add(at.asLong());
			}
		}
		// Effectively-final copy so the lambda below can capture it.
		int start = examined;
		NoticeState.get(level.getServer()).update(b ->
				b.open(new NoticeData.Open(open.id(), "EVIDENCE",
						open.dim(), open.x(), open.y(), open.z(),
						List.copyOf(positions), start, open.culprit(), open.risenDay())));
		Telemetry.note(level.getServer(), "notice", open.id() + ":evidence", null);
		// If every clue fell back as examined, the contract completes at once.
		if (EvidenceRules.known(start)) {
			// Every clue was already counted as examined.
			Notices.known(level.getServer(), notice);
		}
	}

	private static net.minecraft.world.level.block.Block blockOf(Notice.Evidence e) {
		return net.minecraft.core.registries.BuiltInRegistries.BLOCK
				.getValue(Identifier.parse(e.block()));
	}

	/** Standable spots within SPREAD of the site centre: sturdy dry
	 *  ground below, air at the spot and above it. */
	private static List<BlockPos> standing(ServerLevel level, BlockPos site) {
		List<BlockPos> out = new ArrayList<>();
		// The scan is centred on site+8, not on the site itself: x runs from site.x-4 to
		// site.x+20, giving a 25 by 25 area.
		for (int x = site.getX() + 8 - SPREAD; x <= site.getX() + 8 + SPREAD; x++) {
			for (int z = site.getZ() + 8 - SPREAD; z <= site.getZ() + 8 + SPREAD; z++) {
				// Skips unloaded columns, so the result can shrink when chunks are not loaded.
				if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
					continue;
				}
				BlockPos top = level.getHeightmapPos(
						Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
				var below = level.getBlockState(top.below());
				if (level.getBlockState(top).isAir()
						&& level.getBlockState(top.above()).isAir()
						&& below.isFaceSturdy(level, top.below(), Direction.UP)
						&& below.getFluidState().isEmpty()) {
					out.add(top.immutable());
				}
			}
		}
		return out;
	}

	/** First block matching {@code block} within reach of the site. */
	private static BlockPos findExisting(ServerLevel level, BlockPos site,
			net.minecraft.world.level.block.Block block) {
		// Scans 25 by 17 by 25 blocks in betweenClosed order and returns the first hit; the
		// mutable cursor is copied with immutable().
		for (BlockPos p : BlockPos.betweenClosed(site.offset(-SPREAD, -8, -SPREAD),
				site.offset(SPREAD, 8, SPREAD))) {
			if (level.getBlockState(p).is(block)) {
				return p.immutable();
			}
		}
		return null;
	}

	/** A faint particle beat from unexamined clues that a nearby player
	 *  can see. */
	private static void trail(ServerLevel level, NoticeData.Open open) {
		for (int i = 0; i < open.evidence().size(); i++) {
			if (EvidenceRules.examined(open.examined(), i)) {
				continue;
			}
			BlockPos p = BlockPos.of(open.evidence().get(i));
			if (level.players().stream().anyMatch(pl ->
					!pl.isSpectator() && pl.distanceToSqr(p.getX() + 0.5,
							p.getY(), p.getZ() + 0.5) <= 144.0
							&& sees(level, pl, p))) {
				level.sendParticles(ParticleTypes.WHITE_ASH, p.getX() + 0.5,
						p.getY() + 1.1, p.getZ() + 0.5, 3, 0.2, 0.1, 0.2, 0.0);
			}
		}
	}

	/** Line of sight from the player's eyes to the block, not through walls. */
	private static boolean sees(ServerLevel level, ServerPlayer p, BlockPos at) {
		var hit = level.clip(new net.minecraft.world.level.ClipContext(
				p.getEyePosition(), Vec3.atCenterOf(at),
				net.minecraft.world.level.ClipContext.Block.VISUAL,
				net.minecraft.world.level.ClipContext.Fluid.NONE, p));
		// A hit on the target block itself still counts as seen; only an earlier block blocks the
		// view.
		return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(at);
	}

	/** A player examined a block: if it's an unexamined clue of the
	 *  open contract, reveal its line. */
	static boolean examine(ServerPlayer player, BlockPos pos) {
		if (!SkyblockConfig.get().contractsEnabled) {
			return false;
		}
		MinecraftServer server = player.level().getServer();
		Optional<NoticeData.Open> open = NoticeState.peek(server).data().open();
		if (open.isEmpty() || !open.get().phase().equals("EVIDENCE")) {
			return false;
		}
		var o = open.get();
		var notice = Notices.all().get(o.id());
		int hit = -1;
		// Stops at the first unexamined match; a null notice means no clue can match.
		for (int i = 0; notice != null && hit < 0 && i < o.evidence().size(); i++) {
			if (EvidenceRules.examined(o.examined(), i)) {
				continue;
			}
			if (matches(player.level(), notice, i, BlockPos.of(o.evidence().get(i)), pos)) {
				hit = i;
			}
		}
		if (hit < 0) {
			return false;
		}
		Overlay.sendQueued(player,
				Component.translatable(notice.evidence().get(hit).lineKey()));
		player.level().playSound(null, pos, SoundEvents.BOOK_PAGE_TURN,
				SoundSource.PLAYERS, 0.8f, 1.1f);
		// A clue examined is notable.
		Cues.emit(player.level(), pos, "NOTABLE", "hunt.clue");
		Telemetry.beat(server, "hunt", 3, player);
		Telemetry.marker(server, "hunt", player);
		int mask = EvidenceRules.with(o.examined(), hit);
		// The update reapplies the mask to the current open notice rather than to o, so other
		// fields changed since then are kept.
		NoticeState.get(server).update(b -> b.open(b.currentOpen().examined(mask)));
		// Fires only on the change to all-known, so a repeat examine never completes twice.
		if (EvidenceRules.known(mask) && !EvidenceRules.known(o.examined())) {
			Notices.known(server, notice);
		}
		return true;
	}

	/** Match by position: the exact spot always matches; air clues match
	 *  within a block; ghost clues match within a block when the examined
	 *  block is the same block as the clue's. */
	private static boolean matches(ServerLevel level, Notice notice, int idx,
			BlockPos piece, BlockPos examined) {
		if (piece.equals(examined)) {
			return true;
		}
		// Chebyshev distance, so "within a block" includes diagonal neighbours.
		int dx = Math.max(Math.abs(piece.getX() - examined.getX()),
				Math.max(Math.abs(piece.getY() - examined.getY()),
						Math.abs(piece.getZ() - examined.getZ())));
		if (notice.evidence().get(idx).block().equals("minecraft:air")) {
			return dx <= 1;
		}
		// Ghost-mode site: the clue is the marked block itself.
		return !notice.ghost().isEmpty()
				&& dx <= 1
				&& level.getBlockState(examined).getBlock()
						== level.getBlockState(piece).getBlock();
	}
}
