package no.garnera.ultimateskyblock.auto;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The tools' own teaching: placing a crafter or a copper chest the first time gives its hint,
 * and crafting on a crafter or a copper golem's delivery counts as a deed for players nearby.
 */
public final class TeachTools {

	/** What a player has already been taught, kept on the player across death. */
	public record Taught(int schema, Set<String> placed) {
		public static final int SCHEMA = 1;
		public static final Taught EMPTY = new Taught(SCHEMA, Set.of());
		public static final Codec<Taught> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(t -> Math.max(SCHEMA, t.schema)),
			Codec.STRING.listOf().optionalFieldOf("placed", List.of())
				.forGetter(t -> t.placed.stream().sorted().toList())
		).apply(i, (schema, placed) -> new Taught(Math.max(SCHEMA, schema), Set.copyOf(placed))));

		Taught with(String object) {
			Set<String> next = new HashSet<>(placed);
			next.add(object);
			// The result is a new immutable copy; the original Taught is never changed.
			return new Taught(schema, Set.copyOf(next));
		}
	}

	public static final AttachmentType<Taught> TAUGHT = AttachmentRegistry.create(
		Identifier.fromNamespaceAndPath("ultimateskyblock", "tools_taught"),
		b -> b.persistent(Taught.CODEC).copyOnDeath());

	private static final String CRAFTER = "placed_crafter";

	/** Side of the box around a crafter in which players count for its craft. */
	private static final double CRAFT_REACH = 16.0 + 1.0;

	private TeachTools() {}

	/** Called so the attachment is registered before anyone needs it. */
	public static void init() {}

	/** The object a block teaches with, or none. */
	static @Nullable String triggerFor(BlockState state) {
		if (state.is(Blocks.CRAFTER)) return CRAFTER;
		if (state.getBlock() instanceof CopperChestBlock) return "placed_copper_chest";
		return null;
	}

	/**
	 * A teaching block was placed. True when its placer was taught now; false when the block
	 * teaches nothing, the placer is no real player, the world is not skyblock, or they
	 * already knew.
	 */
	public static boolean placed(ServerLevel level, BlockState state, @Nullable Player who) {
		String trigger = triggerFor(state);
		if (trigger == null) return false;
		// Fake players, such as automated placers, are never taught, and nothing is recorded for
		// them.
		if (!(who instanceof ServerPlayer player) || player instanceof FakePlayer) return false;
		if (!SkyblockState.isSkyblock(level.getServer())) return false;
		Taught taught = player.getAttachedOrElse(TAUGHT, Taught.EMPTY);
		if (taught.placed().contains(trigger)) return false;
		// The trigger is recorded before the hint is sent, so each trigger is taught once per
		// player.
		player.setAttached(TAUGHT, taught.with(trigger));
		if (trigger.equals(CRAFTER)) Hints.onOwed(player, "placed_crafter");
		else Hints.onOwed(player, "placed_copper_chest");
		return true;
	}

	/**
	 * Something came off a crafter: the deed goes to every real player within reach of it.
	 */
	public static void crafted(ServerLevel level, BlockPos pos, ItemStack result) {
		// An empty result is not a craft, so no deed is given.
		if (result.isEmpty() || !SkyblockState.isSkyblock(level.getServer())) return;
		for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
				AABB.ofSize(Vec3.atCenterOf(pos), CRAFT_REACH, CRAFT_REACH, CRAFT_REACH))) {
			if (player instanceof FakePlayer) continue;
			SkyTriggers.CRAFTER_CRAFTED.trigger(player);
			Hints.deed(player, "crafter_crafted");
		}
	}

	/** How far from the golem a player may be for its delivery to count for them. */
	public static final double DELIVERY_REACH = 32.0;

	/**
	 * A copper golem delivered something: the deed goes to every real, non-spectating player
	 * within {@link #DELIVERY_REACH} of it.
	 */
	public static void delivered(PathfinderMob golem) {
		if (!(golem.level() instanceof ServerLevel level) || !SkyblockState.isSkyblock(level.getServer())) return;
		for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
				golem.getBoundingBox().inflate(DELIVERY_REACH))) {
			if (player instanceof FakePlayer || player.isSpectator()) continue;
			// Squared distances are compared, which avoids a square root.
			if (player.distanceToSqr(golem) > DELIVERY_REACH * DELIVERY_REACH) continue;
			SkyTriggers.COPPER_GOLEM_DELIVERED.trigger(player);
			Hints.deed(player, "golem_delivered");
		}
	}
}
