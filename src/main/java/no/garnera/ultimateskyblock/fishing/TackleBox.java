package no.garnera.ultimateskyblock.fishing;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Perk;

import org.jspecify.annotations.Nullable;

/**
 * Bait that lives on the rod.
 *
 * <p>Dragged onto a rod, it is seated there and used one at a time. With the perk, a second stack rides in a bag behind it.</p>
 */
public final class TackleBox {
	public static final DataComponentType<ItemStackTemplate> TACKLE =
		Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("ultimateskyblock", "tackle"),
			DataComponentType.<ItemStackTemplate>builder().persistent(ItemStackTemplate.CODEC).networkSynchronized(ItemStackTemplate.STREAM_CODEC).build());

	public static final DataComponentType<ItemStackTemplate> BAG =
		Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("ultimateskyblock", "tackle_bag"),
			DataComponentType.<ItemStackTemplate>builder().persistent(ItemStackTemplate.CODEC).networkSynchronized(ItemStackTemplate.STREAM_CODEC).build());

	private TackleBox() {
	}

	// Client-side checks for seating bait and filling the bag; the server decides for itself.
	private static Predicate<Player> clientSeats = player -> false;
	private static Predicate<Player> clientBag = player -> false;

	static void register() {
		ItemComponentTooltipProviderRegistry.addLast(TackleBox.TACKLE, value -> (context, consumer, flag, data) ->
			consumer.accept(Component.translatable("item.ultimateskyblock.tackle", value.count(), value.create().getHoverName()).withStyle(ChatFormatting.GRAY)));

		ItemComponentTooltipProviderRegistry.addLast(TackleBox.BAG, value -> (context, consumer, flag, data) ->
			consumer.accept(Component.translatable("item.ultimateskyblock.tackle_bag", value.count(), value.create().getHoverName()).withStyle(ChatFormatting.GRAY)));
	}

	/** Whether this reel costs no bait, from the perk settings and whether the catch was clean. */
	public static boolean freeReel(final ServerPlayer angler, final boolean clean) {
		return AnglingRules.freeReel(SkyblockConfig.get().perksEnabled, Perk.TACKLE_BOX.has(angler), clean);
	}

	public static void clientSeats(final Predicate<Player> seats) {
		TackleBox.clientSeats = seats;
	}

	public static void clientBag(final Predicate<Player> bag) {
		TackleBox.clientBag = bag;
	}

	public static Bait bait(final Item item) {
		if (item == ModItems.MASH) return Bait.MASH;

		if (item == ModItems.SPINNER) return Bait.SPINNER;

		if (item == ModItems.BARK_GRUB) return Bait.BARK_GRUB;

		if (item == ModItems.ROT_LURE) return Bait.ROT_LURE;

		if (item == ModItems.MAGNET) return Bait.MAGNET;

		return Bait.NONE;
	}

	public static Bait bait(final ItemStack stack) {
		return stack.isEmpty() ? Bait.NONE : TackleBox.bait(stack.getItem());
	}

	/** The bait seated on this rod. */
	public static Bait seated(final ItemStack rod) {
		final ItemStackTemplate tackle = rod.get(TackleBox.TACKLE);

		// A seated item that is not a known bait reads as NONE.
		return tackle == null ? Bait.NONE : TackleBox.bait(tackle.item().value());
	}

	/** The bait in this rod's bag. */
	public static Bait bagged(final ItemStack rod) {
		final ItemStackTemplate tackle = rod.get(TackleBox.BAG);

		return tackle == null ? Bait.NONE : TackleBox.bait(tackle.item().value());
	}

	/** How many baits are seated. */
	public static int count(final ItemStack rod) {
		final ItemStackTemplate tackle = rod.get(TackleBox.TACKLE);

		return tackle == null ? 0 : tackle.count();
	}

	/** How many baits are in the bag. */
	public static int bagCount(final ItemStack rod) {
		final ItemStackTemplate tackle = rod.get(TackleBox.BAG);

		return tackle == null ? 0 : tackle.count();
	}

	/** The bait seated on the rod. */
	public static Bait working(final ServerPlayer angler, final ItemStack rod) {
		// angler is not used; seated bait works whether or not the angler has the perk.
		return TackleBox.seated(rod);
	}

	/** The bagged bait. {@link Bait#NONE} without the perk, however loaded the rod. */
	public static Bait bagWorking(final ServerPlayer angler, final ItemStack rod) {
		return Perk.TACKLE_BOX.has(angler) ? TackleBox.bagged(rod) : Bait.NONE;
	}

	/** The rod in play: the main hand's if it holds one, otherwise the off hand's item. */
	public static ItemStack rod(final ServerPlayer angler) {
		// If neither hand holds a rod, this returns the off-hand item anyway, which may be empty.
		return angler.getMainHandItem().is(Items.FISHING_ROD) ? angler.getMainHandItem() : angler.getOffhandItem();
	}

	/** Uses one seated bait; creative players use none. */
	static void useOne(final ServerPlayer angler, final ItemStack rod) {
		TackleBox.use(angler, rod, TackleBox.TACKLE);
	}

	static void useBag(final ServerPlayer angler, final ItemStack rod) {
		TackleBox.use(angler, rod, TackleBox.BAG);
	}

	private static void use(final ServerPlayer angler, final ItemStack rod, final DataComponentType<ItemStackTemplate> seat) {
		final ItemStackTemplate tackle = rod.get(seat);

		// Creative players keep their bait, and a rod with nothing in this seat is left alone.
		if (tackle == null || angler.isCreative()) {
			return;
		}

		// The seat's component is removed rather than set to zero, so has(seat) going false means
		// the seat is empty.
		if (tackle.count() <= 1) {
			rod.remove(seat);
		} else {
			rod.set(seat, tackle.withCount(tackle.count() - 1));
		}
	}

	/** When the rod is about to break, its seated and bagged bait is handed back as items rather than lost. */
	static void spare(final ServerPlayer angler, final ItemStack rod) {
		// Acts only when one more point of damage would break the rod; any rod with 2 or more
		// durability left returns here.
		if (!rod.isDamageableItem() || rod.getMaxDamage() - rod.getDamageValue() > 1) {
			return;
		}

		for (final DataComponentType<ItemStackTemplate> seat : List.of(TackleBox.TACKLE, TackleBox.BAG)) {
			final ItemStackTemplate tackle = rod.get(seat);

			if (tackle == null) {
				continue;
			}

			// The component is removed before the items are handed out, so the bait cannot be both
			// on the rod and in the inventory.
			rod.remove(seat);

			final ItemStack back = tackle.create();

			// Whatever does not fit in the inventory is dropped at the player's feet.
			angler.getInventory().add(back);

			if (!back.isEmpty()) {
				angler.drop(back, false, Prediction.SERVER_ONLY);
			}
		}
	}

	/**
	 * May bait be seated?
	 *
	 * <p>Always on the server; on the client, as the client check says.</p>
	 */
	private static boolean allowed(final Player player) {
		if (player instanceof ServerPlayer) {
			return true;
		}

		// On the client this only predicts the result; the server repeats the click with its own
		// rules.
		return player.level().isClientSide() && TackleBox.clientSeats.test(player);
	}

	/**
	 * May the bag be filled?
	 *
	 * <p>On the server, only with the perk.</p>
	 */
	private static boolean bagAllowed(final Player player) {
		if (player instanceof ServerPlayer server) {
			return Perk.TACKLE_BOX.has(server);
		}

		return player.level().isClientSide() && TackleBox.clientBag.test(player);
	}

	private static ItemStack fill(final ItemStack rod, final DataComponentType<ItemStackTemplate> seat, final ItemStack offered) {
		final ItemStackTemplate tackle = rod.get(seat);

		if (tackle == null || offered.isEmpty() || TackleBox.bait(tackle.item().value()) != TackleBox.bait(offered)) {
			return offered;
		}

		// Limited by the offered item's stack size; for example, with 60 seated and 10 offered out
		// of a stack limit of 64, 4 move and 6 come back.
		final int move = Math.min(offered.getCount(), offered.getMaxStackSize() - tackle.count());

		if (move <= 0) {
			return offered;
		}

		rod.set(seat, tackle.withCount(tackle.count() + move));

		// Always a new stack; the offered stack is never changed.
		return offered.copyWithCount(offered.getCount() - move);
	}

	/** A bait offered on the cursor: the box first, the bag if the box took none. */
	private static ItemStack seat(final ItemStack rod, final ItemStack offered, final boolean bag) {
		ItemStack rest = TackleBox.fill(rod, TackleBox.TACKLE, offered);

		// Top up the bag only if the box took none.
		if (bag && rest.getCount() == offered.getCount()) {
			rest = TackleBox.fill(rod, TackleBox.BAG, rest);
		}

		// Once anything has moved, the click stops there; it never also fills an empty seat or
		// swaps.
		if (rest.getCount() < offered.getCount()) {
			return rest;
		}

		final int max = offered.getMaxStackSize();
		// The box, then the bag behind it.
		final DataComponentType<ItemStackTemplate> empty = !rod.has(TackleBox.TACKLE)
			? TackleBox.TACKLE
			: bag && !rod.has(TackleBox.BAG) ? TackleBox.BAG : null;

		if (empty != null) {
			final int move = Math.min(offered.getCount(), max);

			rod.set(empty, ItemStackTemplate.fromNonEmptyStack(offered, move));

			return offered.copyWithCount(offered.getCount() - move);
		}

		// Both seats taken: swap the offered stack with a different bait in the last seat.
		final DataComponentType<ItemStackTemplate> last = bag ? TackleBox.BAG : TackleBox.TACKLE;
		final ItemStackTemplate held = rod.get(last);

		// A swap happens only for a different bait. Offering the same bait to a full seat hands
		// the stack back unchanged.
		if (held != null && offered.getCount() <= max && TackleBox.bait(held.item().value()) != TackleBox.bait(offered)) {
			rod.set(last, ItemStackTemplate.fromNonEmptyStack(offered, offered.getCount()));

			// The swapped-out bait goes back to the caller's cursor or slot.
			return held.create();
		}

		return offered;
	}

	/** The seat to take bait from: the bag before the box. */
	private static @Nullable DataComponentType<ItemStackTemplate> taken(final ItemStack rod) {
		// The bag is emptied before the box, so the box stays seated the longest.
		return rod.has(TackleBox.BAG) ? TackleBox.BAG : rod.has(TackleBox.TACKLE) ? TackleBox.TACKLE : null;
	}

	private static void sound(final Player player, final boolean in) {
		player.level().playSound(null, player.blockPosition(), in ? SoundEvents.BUNDLE_INSERT : SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.PLAYERS, 0.8F, 0.8F + player.getRandom().nextFloat() * 0.4F);
	}

	/** A rod clicked onto a slot: a primary click seats the slot's bait, a secondary click on an empty slot takes bait out.
	 *
	 * @return whether the click was handled
	 */
	public static boolean stackedOnOther(final ItemStack rod, final Slot slot, final ClickAction action, final Player player) {
		if (!(rod.getItem() instanceof FishingRodItem) || !slot.allowModification(player)) {
			return false;
		}

		final ItemStack there = slot.getItem();

		if (action == ClickAction.PRIMARY && TackleBox.bait(there) != Bait.NONE && TackleBox.allowed(player)) {
			// Works on a copy, and the slot receives whatever is left over, so bait is neither
			// duplicated nor lost.
			slot.set(TackleBox.seat(rod, there.copy(), TackleBox.bagAllowed(player)));
			TackleBox.sound(player, true);

			return true;
		}

		final DataComponentType<ItemStackTemplate> seat = TackleBox.taken(rod);

		if (action == ClickAction.SECONDARY && there.isEmpty() && seat != null) {
			final ItemStackTemplate tackle = rod.get(seat);
			// Only the part the slot does not accept stays on the rod.
			final ItemStack rest = slot.safeInsert(tackle.create());

			if (rest.isEmpty()) {
				rod.remove(seat);
			} else {
				rod.set(seat, ItemStackTemplate.fromNonEmptyStack(rest));
			}

			TackleBox.sound(player, false);

			return true;
		}

		return false;
	}

	/**
	 * A stack clicked onto the rod.
	 *
	 * <p>A primary click seats carried bait; a secondary click with an empty cursor takes bait out.</p>
	 */
	public static boolean otherStackedOnMe(final ItemStack rod, final ItemStack other, final Slot slot, final ClickAction action, final Player player, final SlotAccess carried) {
		if (!(rod.getItem() instanceof FishingRodItem) || !slot.allowModification(player)) {
			return false;
		}

		if (action == ClickAction.PRIMARY && TackleBox.bait(other) != Bait.NONE && TackleBox.allowed(player)) {
			carried.set(TackleBox.seat(rod, other.copy(), TackleBox.bagAllowed(player)));
			TackleBox.sound(player, true);

			return true;
		}

		final DataComponentType<ItemStackTemplate> seat = TackleBox.taken(rod);

		if (action == ClickAction.SECONDARY && other.isEmpty() && seat != null) {
			// The whole seat goes to the empty cursor at once, with no limit from the slot.
			carried.set(rod.get(seat).create());

			rod.remove(seat);

			TackleBox.sound(player, false);

			return true;
		}

		return false;
	}
}
