package no.garnera.ultimateskyblock.lore;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Telemetry;

import org.jspecify.annotations.Nullable;

/** Brushed finds: remembers each roll so the dropped item can be tagged, kept and watched. */
public final class Digs {
	public static final String TAG = "ultimateskyblock.dig";
	private static final int BELOW_WORLD = 64; // how far below the world's floor an item counts as lost to the void
	/** Distance within which a spawned item matches a rolled find. */
	static final double CLAIM_RANGE = 2;

	private record Rolled(ResourceKey<Level> dim, BlockPos spot, Vec3 at, ItemStack stack,
			long expires) {
	}

	private static final List<Rolled> ROLLED = new ArrayList<>();
	private static final double FINDER_RANGE = 8;

	private Digs() {
	}

	public static void register() {
		ServerEntityEvents.ENTITY_LOAD.register(Digs::loaded);
		ServerEntityEvents.ENTITY_UNLOAD.register(Digs::unloaded);
		ServerTickEvents.END_SERVER_TICK.register(Digs::prune);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> ROLLED.clear());
	}

	private static void prune(MinecraftServer server) {
		if (ROLLED.isEmpty()) {
			return; // nothing to prune
		}
		try (Perf.Timer ignored = Perf.time("lore.tick")) {
			long now = server.overworld().getGameTime();
			// Entries are dropped once the overworld clock passes their expiry, so unclaimed rolls
			// live at most 6000 ticks. The overworld time is used for rolls from every dimension.
			ROLLED.removeIf(r -> now > r.expires());
		}
	}

	/**
	 * A roll landed: remembers it for the matching item spawn and reports it, guarded separately
	 * so a failure in the reporting does not reach the caller.
	 */
	public static void drew(ServerLevel level, @Nullable Vec3 origin, String deck, boolean common, ItemStack stack) {
		MinecraftServer server = level.getServer();
		String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		String card = DigRules.cardName(path, letterOf(stack));
		// The finder is looked up before the roll is stored; a roll with no origin has no finder
		// and is never remembered, so its item is not tagged.
		ServerPlayer who = origin == null ? null : finder(level, origin);
		if (origin != null) {
			// The stack is copied so later changes to the caller's stack cannot break the
			// component match in loaded. 6000 ticks is five minutes at 20 ticks per second.
			ROLLED.add(new Rolled(level.dimension(), BlockPos.containing(origin), origin, stack.copy(),
					level.getGameTime() + DigRules.RECORD_TICKS));
		}
		// Everything after the roll is stored runs under the guard, so the roll stays claimable
		// even when reporting throws.
		Features.guard("dig", () -> {
			Telemetry.note(server, "dig", deck + "/" + card, who);
			Telemetry.marker(server, "explore", who);
			Telemetry.beat(server, "dig", 1, who);
			if (path.endsWith("_pottery_sherd")) {
				Telemetry.beat(server, "dig", 2, who);
			}
			// Only rare cards count toward their deck.
			if (!common) {
				Telemetry.count(server, who, "dig.cards", 1);
				DeckData.Deck data = DeckData.get(deck);
				// Read after this card is drawn, so a count equal to the deck size means every
				// card is in.
				int drawn = LoreState.peek(server).drawn(deck);
				if (data != null && drawn >= data.cards().size()) {
					Telemetry.beat(server, "dig", 3, who); // the whole deck is drawn
				}
				Links.atom(server, LinkRules.dug(deck, drawn));
				// Mark which of the deck's cards are sherds and check the drawn ones in the
				// seeded order for the sherd link.
				if (data != null && !path.isEmpty() && drawn > 0 && drawn <= data.cards().size()) {
					boolean[] sherd = new boolean[data.cards().size()];
					for (int i = 0; i < sherd.length; i++) {
						sherd[i] = BuiltInRegistries.ITEM.getKey(data.cards().get(i).getItem())
								.getPath().endsWith("_pottery_sherd");
					}
					if (LinkRules.sherdsDrawn(data.order(level.getSeed(), LoreState.peek(server)
							.drawn(deck + "#heard_at")), drawn, sherd)) {
						Links.atom(server, LinkRules.sherds(deck));
					}
				}
			}
		});
	}

	private static @Nullable String letterOf(ItemStack stack) {
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		// Returns null when the stack has no custom data or no letter string under the mod's
		// compound.
		return custom == null ? null
				: custom.copyTag().getCompound("ultimateskyblock")
						.flatMap(tag -> tag.getString("letter")).orElse(null);
	}

	private static @Nullable ServerPlayer finder(ServerLevel level, Vec3 at) {
		Player near = level.getNearestPlayer(at.x, at.y, at.z, FINDER_RANGE, false);
		return near instanceof ServerPlayer sp ? sp : null;
	}

	private static void loaded(Entity entity, ServerLevel level) {
		// tickCount 0 limits the match to items in their first tick; items loaded again from disk
		// or dropped by a player never claim a roll.
		if (ROLLED.isEmpty() || !(entity instanceof ItemEntity item) || item.tickCount != 0
				|| item.getOwner() != null) {
			return; // only fresh, unowned items can be a rolled find
		}
		try (Perf.Timer ignored = Perf.time("lore.tick")) {
			Rolled hit = null;
			for (Rolled r : ROLLED) {
				// Compares squared distance: 4 is CLAIM_RANGE squared, so a spawned item within 2
				// blocks of the roll matches.
				if (r.dim() == level.dimension() && item.position().distanceToSqr(r.at()) <= 4
						&& ItemStack.isSameItemSameComponents(r.stack(), item.getItem())) {
					hit = r;
					break;
				}
			}
			if (hit == null) {
				return;
			}
			// Each roll is claimed at most once, so a second identical drop nearby stays untagged.
			ROLLED.remove(hit);
			item.addTag(TAG);
			item.setUnlimitedLifetime(); // the find does not despawn
			String id = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString();
			Features.guard("dig", () -> {
				if (DigRules.notable(id)) {
					Cues.emit(level, item.blockPosition(), "NOTABLE", "brush.find");
				} else {
					Cues.emit(level, item.blockPosition(), "MINOR", "brush.find");
				}
			});
		}
	}

	private static void unloaded(Entity entity, ServerLevel level) {
		if (!(entity instanceof ItemEntity item) || !item.entityTags().contains(TAG)) {
			return; // not a find
		}
		Entity.RemovalReason reason = item.getRemovalReason();
		// Only discarded or killed items can count as lost; unloading with a chunk or changing
		// dimension does not.
		boolean removed = reason == Entity.RemovalReason.DISCARDED
				|| reason == Entity.RemovalReason.KILLED;
		// Items far below the world's floor have fallen into the void.
		boolean inVoid = item.getY() < level.getMinY() - BELOW_WORLD;
		if (DigRules.lost(removed, item.getItem().isEmpty(), inVoid)) {
			Telemetry.note(level.getServer(), "dig_lost",
					BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString(), null);
		}
	}
}
