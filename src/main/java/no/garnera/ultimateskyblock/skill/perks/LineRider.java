package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.math.Transformation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.mixin.BlockDisplayInvoker;
import no.garnera.ultimateskyblock.mixin.DisplayInvoker;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StarterIsland;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Line Rider perk: a lead or chain strings a line between two of the player's own tended fence posts,
 * and a player at a post can hook on and ride along the line. Sneak pauses the ride; sneaking again
 * reverses it. Blocks travelled and islets linked count as deeds.
 */
public final class LineRider {
	private LineRider() { }

	/** Tag on the block displays drawn as ropes. */
	static final String ROPE_TAG = "ultimateskyblock_line_rope";
	/** Tag on the block display a rider sits on. */
	static final String HOOK_TAG = "ultimateskyblock_line_hook";
	/** Height of the rope above a post's block position. */
	private static final double ROPE_Y = 0.9;
	/** Thickness of the drawn rope. */
	private static final float ROPE_WIDTH = 0.08F;
	/** How far the hook hangs below the rope. */
	private static final double HANG = 1.3;
	/** Distance from each end post at which the ride stops. */
	private static final double END_GAP = 1.0;
	/** The shortest line worth stringing. */
	private static final double MIN_LENGTH = 3.0;
	/** How close, horizontally, a player must stand to a post to hook on. */
	private static final double HOOK_REACH = 3.0;
	/** Posts within this distance of home count as home, not as islets. */
	private static final int HOME_RADIUS = 48;
	/** Posts this close together count as one islet. */
	private static final int ISLET_RADIUS = 24;
	/** Outline colour for a block in the way of a rope. */
	private static final int RED = 0xE04040;

	/** The first post of a half-strung line. */
	private record Start(String dimension, BlockPos post) { }
	/** Spots where a player may just have placed a fence post; marked as tended on the next tick. */
	private record Note(ServerLevel level, List<BlockPos> spots, UUID who) { }

	/** A player riding a line. */
	private static final class Ride {
		final UUID player;
		final ServerLevel level;
		final List<BlockPos> posts;
		final List<Vec3> points = new ArrayList<>();
		final double[] legs;
		final Display.BlockDisplay hook;
		final double length;
		double along = 1.0;       // into the rope, in blocks
		int direction = 1;        // runs toward posts.getLast() (+1) or posts.getFirst() (-1)
		boolean moving = true;    // false while paused on the line
		boolean sneaking;         // last tick's sneak state, for edge detection
		double travelled;

		Ride(UUID player, ServerLevel level, List<BlockPos> posts, Display.BlockDisplay hook) {
			this.player = player;
			this.level = level;
			this.posts = List.copyOf(posts);
			for (var p : posts) this.points.add(ropePoint(p));
			// A path needs at least two posts; with one, legs has length zero and hookAt cannot
			// index a leg.
			this.legs = new double[posts.size() - 1];
			double total = 0;
			for (int i = 0; i < legs.length; i++) {
				legs[i] = points.get(i).distanceTo(points.get(i + 1));
				total += legs[i];
			}
			this.hook = hook;
			this.length = total;
		}

		BlockPos fromPost() { return posts.getFirst(); }
		BlockPos toPost() { return posts.getLast(); }

		/** The hook's point: {@link WoodRules}' answer, lowered to the hang length. */
		Vec3 hookAt() {
			// leg and into are taken to split along into a leg index and a distance into that leg.
			// For example, legs {5, 4} with along 6 give leg 1, into 1.
			int leg = WoodRules.leg(legs, along);
			double into = WoodRules.into(legs, along);
			Vec3 a = points.get(leg), b = points.get(leg + 1);
			// A zero-length leg (two points at one spot) would divide by zero, so the hook stays
			// at that leg's start instead.
			return a.lerp(b, legs[leg] <= 0 ? 0 : into / legs[leg]).subtract(0, HANG, 0);
		}
	}

	private static final Map<UUID, Start> STARTS = new ConcurrentHashMap<>();
	/** Active rides, by rider. */
	private static final Map<UUID, Ride> RIDES = new ConcurrentHashMap<>();
	private static final List<Note> NOTES = new ArrayList<>();
	private static final List<Entity> STRAY = new ArrayList<>();

	static void register() {
		UseBlockCallback.EVENT.register(LineRider::use);
		ServerEntityEvents.ENTITY_LOAD.register(LineRider::loaded);
		Leaving.register("line_rider", LineRider::leave);
		// Set every rider down before the server stops.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// RIDES is copied before iterating, because land is called here and the map is cleared
			// right after.
			for (var ride : List.copyOf(RIDES.values())) {
				var player = server.getPlayerList().getPlayer(ride.player);
				if (player != null) land(player, ride, nearer(ride));
			}
			RIDES.clear();
		});
	}

	static void clear() {
		STARTS.clear();
		RIDES.clear();
		NOTES.clear();
		STRAY.clear();
	}

	/** Whether the player sits on a line hook. */
	public static boolean hanging(Player player) {
		var vehicle = player.getVehicle();
		return vehicle != null && vehicle.entityTags().contains(HOOK_TAG);
	}

	public static boolean riding(ServerPlayer player) {
		return RIDES.containsKey(player.getUUID());
	}

	private static InteractionResult use(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
		if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
				|| player instanceof FakePlayer || player.isSpectator() || !Skills.active(level.getServer())) return InteractionResult.PASS;
		ItemStack held = player.getItemInHand(hand);
		BlockPos pos = hit.getBlockPos();
		// A fence about to be placed: remember where, so it can be marked as this player's next tick.
		if (held.getItem() instanceof BlockItem item && item.getBlock().defaultBlockState().is(BlockTags.FENCES))
			note(level, player, pos, hit.getDirection());
		if (!level.getBlockState(pos).is(BlockTags.FENCES)) return InteractionResult.PASS;
		if (player.isShiftKeyDown()) {
			if (!rope(held) || !Perk.LINE_RIDER.has(player)) return InteractionResult.PASS;
			string(player, level, pos.immutable(), held);
			return InteractionResult.SUCCESS;
		}
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// Only a post with a line on it can be ridden from.
		if (WoodState.get(level.getServer()).linesAt(level, pos).isEmpty()) return InteractionResult.PASS;
		hookOn(player, level, pos.immutable());
		return InteractionResult.SUCCESS;
	}

	/** What the line takes: lead, or chain. */
	private static boolean rope(ItemStack stack) {
		return stack.is(Items.LEAD) || stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ChainBlock;
	}

	/** Notes the clicked spot and the one beside the clicked face, where they are not fences yet. */
	private static void note(ServerLevel level, ServerPlayer player, BlockPos clicked, Direction face) {
		var spots = new ArrayList<BlockPos>();
		for (var spot : List.of(clicked.immutable(), clicked.relative(face)))
			if (!level.getBlockState(spot).is(BlockTags.FENCES)) spots.add(spot);
		if (!spots.isEmpty()) NOTES.add(new Note(level, spots, player.getUUID()));
	}

	private static void string(ServerPlayer player, ServerLevel level, BlockPos post, ItemStack held) {
		UUID id = player.getUUID();
		if (!id.equals(Tended.by(level, post))) { // the post must be tended by this player
			refuse(player, Component.translatable("message.ultimateskyblock.line_not_yours")); return;
		}
		String dim = WoodState.dimension(level);
		Start start = STARTS.get(id);
		boolean longLine = Honed.has(player, Perk.LINE_RIDER);
		// The honed limit is never shorter than the base limit, even if longLineLength is
		// configured lower.
		int max = longLine ? Math.max(SkyblockConfig.get().lineLength, SkyblockConfig.get().longLineLength)
				: SkyblockConfig.get().lineLength;
		// The start is reset rather than used if there is none, it is in another dimension, or its
		// post is no longer a fence.
		if (start == null || !start.dimension().equals(dim) || !level.getBlockState(start.post()).is(BlockTags.FENCES)) {
			STARTS.put(id, new Start(dim, post)); // nothing is consumed for the first post
			Overlay.send(player, Component.translatable("message.ultimateskyblock.line_started", max)
					.withStyle(ChatFormatting.GOLD));
			level.playSound(null, post, SoundEvents.LEAD_TIED, SoundSource.PLAYERS, 0.8F, 1.0F);
		} else if (start.post().equals(post)) { // the same post: let go
			STARTS.remove(id);
			Overlay.send(player, Component.translatable("message.ultimateskyblock.line_let_go")
					.withStyle(ChatFormatting.GRAY));
			level.playSound(null, post, SoundEvents.LEAD_UNTIED, SoundSource.PLAYERS, 0.8F, 1.0F);
		} else {
			Vec3 a = ropePoint(start.post()), b = ropePoint(post);
			double length = a.distanceTo(b);
			WoodState state = WoodState.get(level.getServer());
			// With the honed perk, a straight line ending at the start post may be bent there instead.
			WoodState.Line bent = longLine ? bendable(state, level, start.post(), post, id, length, max) : null;
			if (length > max) {
				refuse(player, Component.translatable("message.ultimateskyblock.line_too_far",
						Mth.ceil(length), max));
				return;
			}
			// Joined posts are refused with the same message as a too-short line. The check covers
			// any line at post, bent or not, that already holds start.post().
			if (length < MIN_LENGTH || state.linesAt(level, post).stream().anyMatch(l -> l.posts().contains(start.post()))) {
				// Too short, or the two posts are already joined.
				refuse(player, Component.translatable("message.ultimateskyblock.line_too_short")); return;
			}
			var blocked = blocked(level, start.post(), post);
			if (blocked != null) { // something solid is in the way: outline it
				refuse(player, Component.translatable("message.ultimateskyblock.line_blocked"));
				WoodcuttingPerks.outline(player, blocked, RED, 60);
				return;
			}
			// Anything accepted by rope that is not a lead counts as chain. This must be read
			// before consume, which may empty the stack.
			boolean chain = !held.is(Items.LEAD);
			// The item is consumed only after every refusal check has passed, so a refused line
			// costs nothing.
			held.consume(1, player);
			STARTS.remove(id);
			var rope = rope(level, a, b, chain);
			var ropeId = Optional.ofNullable(rope).map(Entity::getUUID);
			if (bent != null) {
				// Replace the straight line with one bent at the start post.
				state.removeLine(bent);
				state.addLine(new WoodState.Line(dim, bent.other(start.post()), post, id, bent.chain(),
						bent.rope(), Optional.of(new WoodState.Bend(start.post(), chain, ropeId))));
			} else {
				state.addLine(new WoodState.Line(dim, start.post(), post, id, chain, ropeId));
			}
			// The rope is spawned only after its UUID is stored on the line, so loaded finds it in
			// use and does not queue it as stray.
			if (rope != null) level.addFreshEntity(rope); // spawned once the line is recorded
			Overlay.send(player, Component.translatable(bent != null ? "message.ultimateskyblock.line_bent"
					: "message.ultimateskyblock.line_strung", Mth.floor(bent != null ? length + span(bent) : length))
					.withStyle(ChatFormatting.GOLD));
			level.playSound(null, post, chain ? SoundEvents.CHAIN_PLACE : SoundEvents.LEAD_TIED,
					SoundSource.PLAYERS, 1.0F, 0.9F);
			Deeds.atLeast(player, Perk.LINE_RIDER, 1, islets(level, id));
		}
	}

	/** The owner's unbent line ending at {@code from} that may be bent on to {@code to}, if its two
	 *  legs both fit the allowed lengths. */
	private static WoodState.@Nullable Line bendable(WoodState state, ServerLevel level, BlockPos from,
			BlockPos to, UUID owner, double length, int max) {
		String dim = WoodState.dimension(level);
		var line = state.linesAt(level, from).stream()
				.filter(l -> l.owner().equals(owner) && l.bend().isEmpty() && l.ends(dim, from)
						&& !l.other(from).equals(to) && WoodRules.fits(new double[]{span(l), length}, MIN_LENGTH, max))
				.findFirst().orElse(null);
		return line;
	}

	/** A line's length along its posts. */
	private static double span(WoodState.Line line) {
		double n = 0;
		var ps = line.posts();
		for (int i = 0; i + 1 < ps.size(); i++) n += ropePoint(ps.get(i)).distanceTo(ropePoint(ps.get(i + 1)));
		return n;
	}

	/** Tells the player why the line was refused. */
	private static void refuse(ServerPlayer player, Component why) {
		PerkKey.dull(player);
		Overlay.send(player, why.copy().withStyle(ChatFormatting.GRAY));
	}

	/** Where a rope on a post hangs. */
	static Vec3 ropePoint(BlockPos post) {
		return new Vec3(post.getX() + 0.5, post.getY() + ROPE_Y, post.getZ() + 0.5);
	}

	/** The first solid block between two posts' rope points, sampled at the rope and half a block below
	 *  it. The end posts and leaves never block. */
	static @Nullable BlockPos blocked(ServerLevel level, BlockPos a, BlockPos b) {
		Vec3 p = ropePoint(a), q = ropePoint(b);
		// The line is sampled every quarter block. For example, a 10-block span gives n = 40 and
		// 41 samples, ends included. n is at least 1 here, since posts less than MIN_LENGTH apart
		// are refused before this runs.
		int n = Mth.ceil(p.distanceTo(q) / 0.25);
		for (int i = 0; i <= n; i++) {
			Vec3 s = p.lerp(q, (double) i / n);
			for (double drop : new double[]{0, 0.5}) { // the rope itself, then half a block below it
				BlockPos at = BlockPos.containing(s.x, s.y - drop, s.z);
				if (at.equals(a) || at.equals(b)) continue; // the end posts
				var state = level.getBlockState(at);
				if (!state.is(BlockTags.LEAVES) && !state.getCollisionShape(level, at).isEmpty()) return at;
			}
		}
		return null;
	}

	/** A thin block display stretched from a to b: grey concrete for chain, brown wool for lead. */
	private static Display.@Nullable BlockDisplay rope(ServerLevel level, Vec3 a, Vec3 b, boolean chain) {
		var rope = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
		if (rope == null) return null;
		rope.setPos(a.x, a.y, a.z);
		Vector3f d = new Vector3f((float) (b.x - a.x), (float) (b.y - a.y), (float) (b.z - a.z));
		float len = d.length();
		// The display's unit cube is rotated so its local +Z points from a to b, then scaled to
		// len along Z and to ROPE_WIDTH across.
		Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), d.normalize(new Vector3f()));
		// This offset recentres the thin cube on the rope line, since a block display's cube
		// starts at its corner.
		Vector3f off = rot.transform(new Vector3f(ROPE_WIDTH / 2, ROPE_WIDTH / 2, 0)).negate();
		((DisplayInvoker) rope).ultimateskyblock$setTransformation(
				new Transformation(off, rot, new Vector3f(ROPE_WIDTH, ROPE_WIDTH, len), new Quaternionf()));
		((DisplayInvoker) rope).ultimateskyblock$setViewRange(1.5F);
		((BlockDisplayInvoker) rope).ultimateskyblock$setBlockState(chain
				? Blocks.CONCRETE.gray().defaultBlockState() : Blocks.WOOL.brown().defaultBlockState());
		rope.addTag(ROPE_TAG);
		return rope;
	}

	/** Counts the separate islets beyond the home radius that the owner's lines reach from posts near
	 *  home. Overworld only. */
	static int islets(ServerLevel level, UUID owner) {
		BlockPos home = SkyblockState.get(level.getServer()).island();
		if (home == null || level.dimension() != Level.OVERWORLD) return 0;
		String dim = WoodState.dimension(level);

		Map<BlockPos, List<BlockPos>> graph = new HashMap<>();
		for (var line : WoodState.get(level.getServer()).lines()) {
			if (!line.owner().equals(owner) || !line.dimension().equals(dim)) continue;
			List<BlockPos> posts = line.posts();
			for (int i = 0; i + 1 < posts.size(); i++) {
				graph.computeIfAbsent(posts.get(i), k -> new ArrayList<>()).add(posts.get(i + 1));
				graph.computeIfAbsent(posts.get(i + 1), k -> new ArrayList<>()).add(posts.get(i));
			}
		}

		// Breadth-first walk out from the posts within the home radius.
		Set<BlockPos> seen = new HashSet<>();
		Deque<BlockPos> queue = new ArrayDeque<>();
		for (BlockPos post : graph.keySet())
			if (across(post, home) <= HOME_RADIUS && seen.add(post)) queue.add(post);
		List<BlockPos> islets = new ArrayList<>();
		while (!queue.isEmpty()) {
			BlockPos post = queue.poll();
			// A far post counts as a new islet only if it is more than ISLET_RADIUS from every
			// islet already counted. The result depends on visit order, not on clustering.
			if (across(post, home) > HOME_RADIUS
					&& islets.stream().noneMatch(o -> across(o, post) <= ISLET_RADIUS)) islets.add(post);
			for (BlockPos next : graph.getOrDefault(post, List.of()))
				if (seen.add(next)) queue.add(next);
		}
		return islets.size();
	}

	private static double across(BlockPos a, BlockPos b) {
		// Distance ignores Y; both radii are horizontal.
		return Math.sqrt(Mth.square(a.getX() - b.getX()) + Mth.square(a.getZ() - b.getZ()));
	}

	private static void hookOn(ServerPlayer player, ServerLevel level, BlockPos post) {
		if (player.isPassenger() || RIDES.containsKey(player.getUUID())) return;
		// Horizontal distance from the player's feet to the post centre.
		if (Math.sqrt(Mth.square(player.getX() - post.getX() - 0.5) + Mth.square(player.getZ() - post.getZ() - 0.5))
				> HOOK_REACH) {
			refuse(player, Component.translatable("message.ultimateskyblock.line_step_closer"));
			return;
		}
		// Take the path whose first leg points most nearly where the player is looking.
		Vec3 towardHome = player.getLookAngle();
		// Each path is scored by the cosine between the look direction and the path's first leg,
		// and the highest wins. For a bend post, paths gives two two-post paths, so the one looked
		// toward is chosen.
		var path = WoodState.get(level.getServer()).linesAt(level, post).stream().flatMap(line -> paths(line, post).stream())
				.max(Comparator.comparingDouble(p -> ropePoint(p.get(1)).subtract(ropePoint(post))
						.normalize().dot(towardHome)))
				.orElse(null);
		var hook = path == null ? null : EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
		if (hook == null) return;
		Ride ride = new Ride(player.getUUID(), level, path, hook);
		// Paths shorter than MIN_LENGTH are dropped because the ride runs from along 1 to length -
		// 1. With a length of 2 or less there is no room to move, and the first step would land
		// the rider at once.
		if (ride.length < MIN_LENGTH) return;
		Vec3 at = ride.hookAt();
		hook.setPos(at.x, at.y, at.z);
		((DisplayInvoker) hook).ultimateskyblock$setPosRotInterpolationDuration(2); // smooths movement between ticks
		hook.addTag(HOOK_TAG);
		// The ride is recorded before the hook spawns and the player mounts, so loaded sees the
		// hook as owned and never queues it as stray. If mounting fails, both are undone.
		RIDES.put(player.getUUID(), ride);
		level.addFreshEntity(hook);
		if (!player.startRiding(hook, true, true)) {
			RIDES.remove(player.getUUID());
			hook.discard();
			return;
		}
		Overlay.send(player, Component.translatable("message.ultimateskyblock.line_riding",
				Component.keybind("key.sneak")).withStyle(ChatFormatting.GOLD));
		level.playSound(null, post, SoundEvents.LEAD_TIED, SoundSource.PLAYERS, 0.8F, 1.3F);
	}

	/** The paths a rider can take from this post: the whole line from either end, or either leg from
	 *  its bend. */
	private static List<List<BlockPos>> paths(WoodState.Line line, BlockPos post) {
		List<BlockPos> posts = line.posts();
		if (posts.getFirst().equals(post)) return List.of(posts);
		if (posts.getLast().equals(post)) return List.of(posts.reversed());
		return List.of(List.of(post, line.a()), List.of(post, line.b()));
	}

	/** Server tick: marks noted posts, discards stray displays, moves riders, and once a second
	 *  checks lines and riders. */
	static void tick(MinecraftServer server) {
		// Notes are taken on use, before the block is placed, and checked one tick later. A spot
		// that did not become a fence is dropped without marking.
		for (Note note : NOTES)
			for (BlockPos spot : note.spots())
				if (note.level().getBlockState(spot).is(BlockTags.FENCES)) Tended.mark(note.level(), spot, note.who());
		NOTES.clear();
		// Strays are discarded on the next tick rather than inside the load event, where removing
		// an entity while it is loading is avoided.
		STRAY.forEach(Entity::discard);
		STRAY.clear();

		ride(server);

		// Fallen-line and orphan checks run once every 20 ticks, and only while skills are active.
		// Riding itself moves every tick regardless.
		if (server.getTickCount() % 20 != 0 || !Skills.active(server)) return;
		fallen(server); // a line whose post is gone comes down
		orphans(server); // players left hanging without a ride
	}

	/** Steps every rider along their path; a rider reaching an end is set down there. */
	private static void ride(MinecraftServer server) {
		double step = SkyblockConfig.get().lineSpeed / 20.0;
		var it = RIDES.values().iterator();
		while (it.hasNext()) {
			Ride r = it.next();
			ServerPlayer player = server.getPlayerList().getPlayer(r.player);
			// Any break between rider and hook ends the ride without landing: a missing or dead
			// player, a removed hook, or a player who dismounted or moved to another vehicle. The
			// hook is discarded so it does not linger unowned.
			if (player == null || !player.isAlive() || r.hook.isRemoved() || player.getVehicle() != r.hook) {
				r.hook.discard(); // a hook survives only its rider
				it.remove();
				continue;
			}
			boolean sneaking = player.isShiftKeyDown();
			// Edge detection against last tick's state: holding sneak changes nothing, so one
			// press pauses and the next press reverses and resumes.
			if (sneaking && !r.sneaking) { // on the press, not while held
				if (r.moving) r.moving = false; // first press pauses
				else { r.direction = -r.direction; r.moving = true; } // next press rides back
			}
			r.sneaking = sneaking;
			if (!r.moving) continue;

			double before = r.along;
			// along is clamped to [1, length - 1], so the hook never comes within one block of
			// either end point; END_GAP is not read here, the 1 is written out.
			r.along = Mth.clamp(r.along + r.direction * step, 1, r.length - 1);
			r.travelled += Math.abs(r.along - before);
			Vec3 at = r.hookAt();
			r.hook.setPos(at.x, at.y, at.z);

			// Landing fires on the tick along reaches the clamp bound in the current direction, so
			// a rider paused at an end and reversed rides away rather than landing at once.
			if (r.direction > 0 ? r.along >= r.length - 1 : r.along <= 1) {
				it.remove();
				land(player, r, r.direction > 0);
			}
		}
	}

	/** Sets the rider down beside the end post chosen and counts the blocks travelled. */
	private static void land(ServerPlayer player, Ride r, boolean toEnd) {
		BlockPos post = toEnd ? r.toPost() : r.fromPost();
		// The neighbour post gives the direction the rider came from, so landing can prefer the
		// side facing away from the line.
		BlockPos from = toEnd ? r.posts.get(r.posts.size() - 2) : r.posts.get(1);
		player.stopRiding();
		r.hook.discard();
		Vec3 spot = landing(r.level, post, from);
		player.teleportTo(r.level, spot.x, spot.y, spot.z, Set.of(),
				player.getYRot(), player.getXRot(), true);
		player.resetFallDistance();
		r.level.playSound(null, post, SoundEvents.LEAD_UNTIED, SoundSource.PLAYERS, 0.8F, 1.0F);
		int blocks = Mth.floor(r.travelled);
		if (blocks > 0) Deeds.add(player, Perk.LINE_RIDER, 0, blocks);
	}

	/**
	 * Returns true when the rider is past halfway, meaning the far end of the path is the nearer
	 * place to set them down.
	 */
	private static boolean nearer(Ride ride) {
		return ride.along > ride.length / 2;
	}

	/** A spot a body can stand in beside the post, preferring the side away from the line and the
	 *  post's height; above the post if there is none. */
	private static Vec3 landing(ServerLevel level, BlockPos post, BlockPos from) {
		// This is the horizontal unit vector pointing away from the line at the post, used to
		// score spots that lie beyond the post.
		Vec3 out = new Vec3(post.getX() - from.getX(), 0, post.getZ() - from.getZ()).normalize();
		BlockPos best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (BlockPos p : BlockPos.betweenClosed(post.offset(-1, -1, -1), post.offset(1, 1, 1))) {
			p = p.immutable();
			// The post's own column is skipped, so a rider is never set on or inside the post.
			if (p.getX() == post.getX() && p.getZ() == post.getZ()) continue;
			BlockPos floor = p.below();
			if (!open(level, p) || !open(level, p.above()) || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP))
				continue;
			// Forward past the post, and near its height.
			double score = (p.getX() - post.getX()) * out.x + (p.getZ() - post.getZ()) * out.z
					- 0.1 * Math.abs(p.getY() - post.getY());
			if (score > bestScore) { bestScore = score; best = p; }
		}
		return best != null ? Vec3.atBottomCenterOf(best)
				: new Vec3(post.getX() + 0.5, post.getY() + 1.5, post.getZ() + 0.5);
	}

	private static boolean open(ServerLevel level, BlockPos pos) {
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	private static void leave(ServerPlayer player) {
		STARTS.remove(player.getUUID());
		Ride ride = RIDES.remove(player.getUUID());
		if (ride != null) land(player, ride, nearer(ride));
	}

	/** Players hanging on a hook that no ride owns are set down at the nearest line end in their
	 *  dimension, or else at the island spawn. */
	private static void orphans(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!hanging(player) || RIDES.containsKey(player.getUUID())) continue;
			var hook = player.getVehicle();
			ServerLevel level = player.level();
			player.stopRiding();
			if (hook != null) hook.discard();
			BlockPos post = null, from = null;
			double best = Double.MAX_VALUE;
			for (var line : WoodState.get(server).lines()) {
				if (!line.dimension().equals(WoodState.dimension(level))) continue;
				for (BlockPos p : List.of(line.a(), line.b()))
					if (player.distanceToSqr(Vec3.atCenterOf(p)) < best) {
						best = player.distanceToSqr(Vec3.atCenterOf(p));
						post = p;
						from = line.other(p);
					}
			}
			if (post != null) {
				Vec3 spot = landing(level, post, from);
				player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), player.getYRot(), player.getXRot(), true);
			} else { // no line in this dimension: back to the island spawn
				var home = SkyblockState.get(server).island();
				if (home != null) {
					var at = StarterIsland.spawnFor(home);
					player.teleportTo(server.overworld(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
							Set.of(), player.getYRot(), player.getXRot(), true);
				}
			}
			player.resetFallDistance();
		}
	}

	/** Takes down every line attached to a broken post. */
	static void postBroken(ServerLevel level, BlockPos post) {
		for (var line : WoodState.get(level.getServer()).linesAt(level, post)) takeDown(level, line, post);
	}

	/** Takes down any line with a loaded post that is no longer a fence. */
	private static void fallen(MinecraftServer server) {
		WoodState state = WoodState.get(server);
		for (var line : state.lines()) {
			ServerLevel level = WoodState.level(server, line.dimension());
			if (level == null) continue; // an unknown dimension is skipped, not taken down
			// Unloaded posts are not checked, so a line in unloaded chunks stays up. One missing
			// post takes the whole line down, once.
			for (BlockPos p : line.posts())
				if (level.isLoaded(p) && !level.getBlockState(p).is(BlockTags.FENCES)) {
					takeDown(level, line, p);
					break;
				}
		}
	}

	private static void takeDown(ServerLevel level, WoodState.Line line, BlockPos at) {
		WoodState.get(level.getServer()).removeLine(line);
		// Rope entities in unloaded chunks are not found here. They are discarded as strays when
		// they load, because the line no longer uses them.
		line.ropes().stream().map(level::getEntity).filter(Objects::nonNull).forEach(Entity::discard);
		// Each rope drops as what was hung: chain or lead.
		Block.popResource(level, at, new ItemStack(line.chain() ? Items.IRON_CHAIN : Items.LEAD));
		line.bend().ifPresent(bend -> Block.popResource(level, at,
				new ItemStack(bend.chain() ? Items.IRON_CHAIN : Items.LEAD)));
		level.playSound(null, at, SoundEvents.LEAD_UNTIED, SoundSource.BLOCKS, 1.0F, 0.8F);
	}

	private static void loaded(Entity entity, ServerLevel level) {
		Set<String> tags = entity.entityTags();
		// A rope display no line uses is stray.
		if (tags.contains(ROPE_TAG) && !WoodState.get(level.getServer()).ropeInUse(entity.getUUID())) {
			STRAY.add(entity);
			return;
		}
		if (!tags.contains(HOOK_TAG)) return;
		// A hook that loads with a passenger is kept even without a ride; orphans sets that player
		// down later.
		if (!entity.getPassengers().isEmpty()) return; // still carrying a rider
		if (RIDES.values().stream().anyMatch(r -> r.hook == entity)) return; // the hook of an active ride
		STRAY.add(entity);
	}
}
