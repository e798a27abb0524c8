package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.mixin.FurnaceFuelInvoker;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.PerkMachines;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Hearth (farming): cooking food by hand on a placed fire, a stockpot that
 * cooks from nearby crop bins, fuel drawn from coal, a feast shared with
 * nearby players, and an automatic packed lunch when hungry.
 */
public final class Hearth {

	/** UUID of whoever placed a cooking block - read back by hand cooking and the stockpot. */
	public static final AttachmentType<UUID> PLACER = AttachmentRegistry.create(
			Identifier.fromNamespaceAndPath("ultimateskyblock", "hearth"), builder -> builder.persistent(UUIDUtil.CODEC));

	private static final int FUEL_SLOT = 1;
	/** How many items a campfire stockpot cooks per pass. */
	private static final int CAMPFIRE_BATCH = 4;
	/** The stockpot works every 20 ticks, not every vanilla tick. */
	private static final int STOCKPOT_STEP = 20;
	private static final int FEAST_MOUTHFULS = 20;

	/** One stockpot's working memory - accrues between its stepped ticks. */
	private static final class Pot {
		private int ticks;
		private int progress;
		private double fuel;
	}

	/**
	 * Weakly keyed so a removed block entity's pot state can be collected without explicit
	 * cleanup.
	 */
	private static final Map<BlockEntity, Pot> POTS = new WeakHashMap<>();
	/** Cooking already paid for with fuel but not yet spent, keyed by player. */
	private static final Map<UUID, Double> PAID = new HashMap<>();

	private Hearth() {
	}

	public static void register() {
		PerkKey.verb((player, held) -> held.has(DataComponents.FOOD)
				&& Perk.HEARTH_COOK.has(player), Hearth::cook);

		// Every 20 ticks, while skills are active, check each cook for a packed lunch.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Gated on overworld game time so all players are checked on the same tick, once per
			// 20 ticks.
			if (server.overworld().getGameTime() % STOCKPOT_STEP != 0
					|| !Skills.active(server)) {
				return;
			}
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (!(player instanceof FakePlayer) && Perk.HEARTH_COOK.has(player)) {
					packedLunch(player);
				}
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Both maps hold per-server state; clearing them stops a pot or paid credit leaking
			// into the next server started in the same process.
			POTS.clear();
			PAID.clear();
		});
	}

	/** Placed campfires, smokers and furnaces remember who placed them. */
	public static void placed(ServerLevel level, BlockPos pos, BlockState state,
			ServerPlayer player) {
		if (state.is(BlockTags.CAMPFIRES) || state.is(Blocks.SMOKER)
				|| state.is(Blocks.FURNACE)) {
			BlockEntity entity = level.getBlockEntity(pos);
			if (entity != null) {
				entity.setAttached(PLACER, player.getUUID());
				entity.setChanged();
			}
		}
	}

	/** Held Hearty food becomes a feast; otherwise the held food is cooked
	 *  at once on the aimed-at campfire, smoker or furnace the player placed. */
	private static boolean cook(ServerPlayer player, ItemStack held) {
		if (Hearty.is(held)) {
			// Hearty food is never hand-cooked: it feasts when the perk is honed and otherwise
			// fails.
			return Honed.has(player, Perk.HEARTH_COOK) && feast(player, held);
		}

		ServerLevel level = player.level();
		HitResult aim = player.pick(player.blockInteractionRange(), 1, false);
		// A miss or entity hit cancels the cook; only a block hit counts.
		if (!(aim instanceof BlockHitResult hit) || aim.getType() != HitResult.Type.BLOCK) {
			return false;
		}
		BlockPos pos = hit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		BlockEntity hearth = level.getBlockEntity(pos);
		// Only the player who placed the block may cook on it.
		if (hearth == null || !player.getUUID().equals(hearth.getAttached(PLACER))) {
			return false;
		}
		RecipeType<? extends AbstractCookingRecipe> type = type(hearth, state);
		AbstractCookingRecipe recipe = type == null ? null : recipe(level, type, held);
		if (recipe == null) {
			return false;
		}
		ItemStack one = recipe.assemble(new SingleRecipeInput(held));
		if (one.isEmpty()) {
			return false;
		}

		// Campfires cook for free; furnaces and smokers may cook fewer than held if fuel runs
		// short.
		int cooked = hearth instanceof AbstractFurnaceBlockEntity furnace
				? burn(level, furnace, player, held.getCount(), recipe.cookingTime()) : held.getCount();
		if (cooked <= 0) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.hearth_no_fuel")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}

		// Hand-cooked food is Hearty too.
		boolean whole = cooked == held.getCount();
		held.shrink(cooked);
		giveCooked(player, one, cooked, whole);
		float xp = recipe.experience() * cooked;
		int orbs = Mth.floor(xp);
		// The fractional part of the experience becomes one extra orb with that probability, e.g.
		// 2.7 xp gives 2 orbs, or 3 with 70% chance.
		if (level.getRandom().nextFloat() < Mth.frac(xp)) {
			orbs++;
		}
		if (orbs > 0) {
			ExperienceOrb.award(level, player.position(), orbs);
		}
		level.playSound(null, pos, hearth instanceof CampfireBlockEntity
				? SoundEvents.CAMPFIRE_CRACKLE : hearth instanceof SmokerBlockEntity
				? SoundEvents.SMOKER_SMOKE : SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 1, 1);
		level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5,
				pos.getY() + 1.1, pos.getZ() + 0.5, 4, 0.2, 0.1, 0.2, 0.01);
		return true;
	}

	private static void giveCooked(ServerPlayer player, ItemStack one, int cooked, boolean whole) {
		// Total output is the recipe's yield times the items cooked, split into max-size stacks;
		// only the first may go to the hand, the rest to the inventory.
		int left = one.getCount() * cooked;
		boolean hand = whole;
		while (left > 0) {
			int part = Math.min(left, one.getMaxStackSize());
			ItemStack stack = Hearty.make(one.copyWithCount(part));
			left -= part;
			if (hand) {
				player.setItemInHand(InteractionHand.MAIN_HAND, stack);
				hand = false;
			} else {
				player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
			}
		}
	}

	private static @Nullable RecipeType<? extends AbstractCookingRecipe> type(
			BlockEntity hearth, BlockState state) {
		if (hearth instanceof CampfireBlockEntity) {
			return state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT)
					? RecipeType.CAMPFIRE_COOKING : null;
		} else if (hearth instanceof SmokerBlockEntity) {
			return RecipeType.SMOKING;
		} else if (hearth instanceof FurnaceBlockEntity) {
			return RecipeType.SMELTING;
		}
		return null;
	}

	private static <T extends AbstractCookingRecipe> @Nullable T recipe(
			ServerLevel level, RecipeType<T> type, ItemStack raw) {
		if (raw.isEmpty() || !raw.has(DataComponents.FOOD)) {
			return null;
		}
		Optional<RecipeHolder<T>> found = level.recipeAccess().getRecipeFor(type, new SingleRecipeInput(raw), level);
		return found.map(RecipeHolder::value).orElse(null);
	}

	// --- Fuel: paid upfront for a whole batch ----------------------------------

	/** Pays for {@code count} cooks, drawing on the furnace's loaded fuel first,
	 *  then on coal in the player's inventory. Leftover paid cooking carries
	 *  over to this player's next cook. */
	private static int burn(ServerLevel level, AbstractFurnaceBlockEntity furnace,
			ServerPlayer player, int count, int cookingTime) {
		List<ItemStack> sources = new ArrayList<>();
		// The furnace's own loaded fuel burns first.
		sources.add(furnace.getItem(FUEL_SLOT));
		for (ItemStack fuel : player.getInventory().getNonEquipmentItems()) {
			if (packFuel(fuel)) {
				sources.add(fuel);
			}
		}
		double covered = PAID.getOrDefault(player.getUUID(), 0d);
		for (ItemStack fuel : sources) {
			// The credit check comes first, so fuel is only consumed while the banked and newly
			// paid cooking still falls short of the requested count.
			while (covered < count && burnable(fuel)) {
				double worth = worth(level, furnace, fuel, cookingTime);
				if (worth <= 0) {
					break; // this fuel won't burn in this furnace
				}
				covered += worth;
				fuel.shrink(1);
			}
			if (covered >= count) {
				break;
			}
		}
		furnace.setChanged();
		// The epsilon absorbs floating-point shortfall from summing fractional worths, so 0.5 +
		// 0.25 + 0.25 still yields 1 cook rather than 0.
		int cooked = (int) Math.min(count, Math.floor(covered + 1.0E-9));
		// Whatever was paid beyond the whole cooks granted is banked for this player's next cook;
		// e.g. coal worth 8 cooks spent on 3 items leaves 5.0 in credit.
		PAID.put(player.getUUID(), Math.max(0, covered - cooked));
		return cooked;
	}

	/** How many items' worth of cooking one of this fuel buys, or 0. */
	private static double worth(ServerLevel level, AbstractFurnaceBlockEntity furnace, ItemStack fuel,
			int cookingTime) {
		FurnaceFuelInvoker invoker = (FurnaceFuelInvoker) furnace;
		int burn = invoker.ultimateskyblock$burnDuration(level, fuel);
		float speed = invoker.ultimateskyblock$speedMultiplier(level, fuel);
		// Worth is in items, not ticks: a fuel burning 1600 ticks at speed 1 against a 200-tick
		// recipe buys 8 items. A non-positive speed counts as 1, and cookingTime is clamped to at
		// least 1 so it never divides by zero.
		return burn <= 0 ? 0 : burn * (speed > 0 ? speed : 1) / Math.max(1, cookingTime);
	}

	/** Worth spending - but not favourites or items with a crafting remainder. */
	private static boolean burnable(ItemStack fuel) {
		return !fuel.isEmpty() && fuel.has(DataComponents.COOKING_FUEL)
				&& fuel.getItem().getCraftingRemainder().isEmpty() && !Favorites.is(fuel);
	}

	private static boolean packFuel(ItemStack fuel) {
		return (fuel.is(ItemTags.COALS) || fuel.is(Items.COAL_BLOCK)) && burnable(fuel);
	}

	// --- The stockpot ----------------------------------------------------------

	/** A smoker or campfire next to crop bins cooks food from them by itself,
	 *  a smoker burning its own fuel or coal from the bins. */
	public static void stockpot(ServerLevel level, BlockPos pos, BlockState state, BlockEntity hearth) {
		UUID owner = hearth.getAttached(PLACER);
		if (owner == null) {
			return;
		}
		Pot pot = POTS.computeIfAbsent(hearth, h -> new Pot());
		// Each block entity counts its own calls, so the stockpot only does work on every 20th
		// call for that block, independent of world time.
		if (++pot.ticks < STOCKPOT_STEP) {
			return;
		}
		pot.ticks = 0;
		if (PerkMachines.seen(level, pos, "stockpot", MachineRedstone.paused(level, pos))) {
			// A paused or unseen machine drops any partial cook so it starts fresh when it
			// resumes.
			pot.progress = 0;
			return;
		}
		MinecraftServer server = level.getServer();
		// Skills inactive, perk not chosen or the block busy: reset progress.
		if (!Skills.active(server) || !PerkChoices.has(server, owner, Perk.HEARTH_COOK)
				|| busy(hearth, state)) {
			pot.progress = 0;
			return;
		}

		boolean campfire = hearth instanceof CampfireBlockEntity;
		RecipeType<? extends AbstractCookingRecipe> type = campfire
				? RecipeType.CAMPFIRE_COOKING : RecipeType.SMOKING;
		List<Crops.Bin> bins = Crops.bins(level, pos);
		for (Crops.Bin in : bins) {
			Container container = in.container();
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				ItemStack raw = container.getItem(slot);
				AbstractCookingRecipe recipe = recipe(level, type, raw);
				if (recipe == null) {
					continue;
				}
				ItemStack one = recipe.assemble(new SingleRecipeInput(raw));
				// A campfire cooks up to four items per pass, a smoker one.
				int batch = campfire ? Math.min(CAMPFIRE_BATCH, raw.getCount()) : 1;
				List<ItemStack> out = List.of(Hearty.make(one.copyWithCount(one.getCount() * batch)));
				Crops.Bin into = into(bins, in, out);
				// The output is built before checking emptiness because into() needs it to test
				// fit; an empty result or no other bin with room skips this slot.
				if (one.isEmpty() || into == null) {
					continue;
				}
				// Progress accrues in ticks, 20 per pass, so a 100-tick recipe completes on the
				// fifth pass that finds cookable food. Returning early keeps the pot on this same
				// slot until it is done.
				pot.progress += STOCKPOT_STEP;
				if (pot.progress < recipe.cookingTime()) {
					return;
				}
				// Fuel is drawn only once the recipe time is reached; if it is missing, progress
				// is kept and the cook retries on the next pass.
				if (!campfire && !fuelled(level, (AbstractFurnaceBlockEntity) hearth, pot, bins, recipe.cookingTime())) {
					return; // cooked, but no coal to serve it with
				}
				pot.progress = 0;
				container.removeItem(slot, batch);
				container.setChanged();
				Crops.put(into, out);
				level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5,
						pos.getY() + 1.0, pos.getZ() + 0.5, 2, 0.15, 0.1, 0.15, 0.01);
				level.playSound(null, pos, campfire ? SoundEvents.CAMPFIRE_CRACKLE
						: SoundEvents.SMOKER_SMOKE, SoundSource.BLOCKS, 0.6f, 1);
				ServerPlayer cook = server.getPlayerList().getPlayer(owner);
				if (cook != null) {
					Deeds.add(cook, Perk.HEARTH_COOK, 0, batch);
				}
				return;
			}
		}
		// Reached only when no bin held anything cookable with room to put it, so partial progress
		// is not carried over to different food.
		pot.progress = 0;
	}

	private static boolean busy(BlockEntity hearth, BlockState state) {
		if (hearth instanceof CampfireBlockEntity campfire) {
			if (!state.hasProperty(CampfireBlock.LIT) || !state.getValue(CampfireBlock.LIT)) {
				return true;
			}
			for (ItemStack cooking : campfire.getItems()) {
				if (!cooking.isEmpty()) {
					return true;
				}
			}
			return false;
		} else if (hearth instanceof SmokerBlockEntity smoker) {
			// Slot 0 is the smoker's input; vanilla smoking in progress blocks the stockpot.
			return !smoker.getItem(0).isEmpty();
		}
		// Any block that is neither a campfire nor a smoker counts as busy, so the stockpot never
		// runs on a furnace.
		return true;
	}

	/** A crop bin other than the one being cooked from, that can hold the meal. */
	private static Crops.@Nullable Bin into(List<Crops.Bin> bins, Crops.Bin from, List<ItemStack> out) {
		for (Crops.Bin bin : bins) {
			// Compared by container identity so a meal is never put back into the bin it came
			// from.
			if (bin.container() != from.container() && Crops.fits(bin, out)) {
				return bin;
			}
		}
		return null;
	}

	/** Fuels one cook: the smoker's own fuel slot first, then coal from the
	 *  crop bins. Without enough fuel the pot stays idle. */
	private static boolean fuelled(ServerLevel level, AbstractFurnaceBlockEntity smoker,
			Pot pot, List<Crops.Bin> bins, int cookingTime) {
		ItemStack own = smoker.getItem(FUEL_SLOT);
		while (pot.fuel < cookingTime && burnable(own)) {
			double worth = worth(level, smoker, own, cookingTime);
			if (worth <= 0) {
				break;
			}
			// The pot stores fuel in ticks, so worth (in items) is scaled back up by cookingTime;
			// one cook then subtracts exactly cookingTime.
			pot.fuel += worth * cookingTime;
			own.shrink(1);
			smoker.setChanged();
		}
		for (Crops.Bin bin : bins) {
			Container container = bin.container();
			for (int slot = 0; slot < container.getContainerSize() && pot.fuel < cookingTime; slot++) {
				ItemStack fuel = container.getItem(slot);
				if (packFuel(fuel)) {
					double worth = worth(level, smoker, fuel, cookingTime);
					if (worth > 0) {
						pot.fuel += worth * cookingTime;
						container.removeItem(slot, 1);
						container.setChanged();
					}
				}
			}
		}
		if (pot.fuel < cookingTime) {
			return false;
		}
		pot.fuel -= cookingTime;
		return true;
	}

	// --- The feast -------------------------------------------------------------

	/** Every hungry player in range eats from the dish, nearest first, up to
	 *  {@link #FEAST_MOUTHFULS} each, until the dish is gone. */
	public static boolean feast(ServerPlayer cook, ItemStack stack) {
		ServerLevel level = cook.level();
		double range = SkyblockConfig.get().feastRange;
		List<ServerPlayer> crew = new ArrayList<>();
		for (ServerPlayer mate : level.getServer().getPlayerList().getPlayers()) {
			if (mate.level() == level && mate.isAlive() && !mate.isSpectator()
					&& !(mate instanceof FakePlayer) && !Ghosts.isGhost(mate)
					&& mate.distanceToSqr(cook) <= range * range) {
				crew.add(mate);
			}
		}
		// Nearest players eat first, so with a small dish those farther away may get nothing.
		crew.sort(Comparator.comparingDouble(crewMate -> crewMate.distanceToSqr(cook)));

		Component dish = stack.getHoverName();
		int fed = 0;
		int eaten = 0;
		for (ServerPlayer mate : crew) {
			int ate = 0;
			// Each mate eats until full, the dish runs out, or 20 mouthfuls; onConsume shrinks the
			// stack each time.
			while (!stack.isEmpty() && mate.getFoodData().needsFood() && ate < FEAST_MOUTHFULS) {
				Consumable eat = stack.get(DataComponents.CONSUMABLE);
				if (eat == null) {
					break;
				}
				eat.onConsume(level, mate, stack);
				ate++;
			}
			if (ate > 0) {
				fed++;
				eaten += ate;
				if (mate != cook) {
					Overlay.send(mate, Component.translatable("message.ultimateskyblock.feast_fed",
							cook.getDisplayName(), dish).withStyle(ChatFormatting.GOLD));
				}
			}
		}
		if (fed == 0) {
			return false; // nobody hungry in range (fakes, ghosts and the dead don't count)
		}
		level.playSound(null, cook.blockPosition(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.8f, 1);
		Overlay.send(cook, Component.translatable("message.ultimateskyblock.feast",
				fed, eaten, dish).withStyle(ChatFormatting.GOLD));
		return true;
	}

	// --- The packed lunch ------------------------------------------------------

	/** At or below the configured hunger level the player eats the best plain
	 *  meal they carry, Hearty food first. Food with effects or remainders,
	 *  golden apples and chorus fruit are skipped. */
	private static void packedLunch(ServerPlayer player) {
		// Only at or below the configured hunger level, and never mid-use, so an item being used
		// is not interrupted.
		if (player.getFoodData().getFoodLevel() > SkyblockConfig.get().packedLunchHunger
				|| !player.isAlive() || player.isUsingItem() || !Skills.earning(player)) {
			return;
		}
		ItemStack best = ItemStack.EMPTY;
		double bestWorth = -1;
		for (ItemStack stack : lunchbox(player)) {
			FoodProperties food = stack.get(DataComponents.FOOD);
			if (food == null || !lunch(stack)) {
				continue;
			}
			// The 1000 bonus dwarfs any nutrition plus saturation, so any Hearty food beats any
			// plain food.
			double worth = food.nutrition() + food.saturation() + (Hearty.is(stack) ? 1000.0 : 0.0);
			if (worth > bestWorth) {
				best = stack;
				bestWorth = worth;
			}
		}
		Consumable eat = best.get(DataComponents.CONSUMABLE);
		// Stays empty when nothing qualifies, in which case nothing is eaten.
		if (best.isEmpty() || eat == null) {
			return;
		}
		Component name = best.getHoverName();
		eat.onConsume(player.level(), player, best);
		Deeds.add(player, Perk.HEARTH_COOK, 1, 1);
		Overlay.send(player, Component.translatable("message.ultimateskyblock.packed_lunch", name)
				.withStyle(ChatFormatting.GRAY));
	}

	/** The main inventory, plus the off-hand. */
	private static List<ItemStack> lunchbox(Player player) {
		List<ItemStack> out = new ArrayList<>(player.getInventory().getNonEquipmentItems());
		out.add(player.getOffhandItem());
		return out;
	}

	/** Plain meals only: no consume effects, no use remainder, no golden apples or chorus fruit. */
	private static boolean lunch(ItemStack stack) {
		Consumable eat = stack.get(DataComponents.CONSUMABLE);
		return eat != null && eat.onConsumeEffects().isEmpty()
				&& !stack.has(DataComponents.USE_REMAINDER)
				&& !stack.is(Items.GOLDEN_APPLE)
				&& !stack.is(Items.ENCHANTED_GOLDEN_APPLE)
				&& !stack.is(Items.CHORUS_FRUIT);
	}
}
