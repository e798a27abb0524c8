package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Harvest;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Smelting Touch w dwóch odmianach.
 *
 * WYTOP. Przy kopaniu kilofem lub łopatą przetapialne dropy wypadają od razu
 * przetopione, z xp - za cenę opału.
 *
 * PIEC. Klik trzymając przetapialny materiał włącza piec, który co kilka ticków
 * przetapia jedną sztukę z wybranego slotu.
 *
 * Obie ścieżki korzystają z tego samego zapasu opału.
 */
public final class SmeltingTouch {
	/** Stan pieca jednego gracza. */
	private static final class Kiln {
		/**
		 * This is the hotbar slot and item when the kiln starts; the kiln stops when the player
		 * leaves that slot or it holds a different item.
		 */
		private final int slot;
		private final Item item;
		/**
		 * The game time of the next smelt; xp is kept as a fraction until the kiln stops.
		 */
		private long next;
		private float xp;
		private int cooked;

		Kiln(int slot, Item item, long next) {
			this.slot = slot;
			this.item = item;
			this.next = next;
		}
	}

	/** Akceptowany opał, w kolejności spalania. */
	private static final Item[] FUELS = {
		Items.COAL, Items.CHARCOAL, Items.DRIED_KELP_BLOCK, Items.COAL_BLOCK
	};

	/** Ile ticków między zgaszeniami garnka, żeby nie kłuć uszu. */
	private static final int FIZZLE_TICKS = 40;

	/** Co ile ticków najwyżej klepiemy "nie ma czym palić" gadającym głosem. */
	private static final int NO_FUEL_TICKS = 600;
	/**
	 * Keyed by player UUID and held only in memory; clear and forget must also clear all three
	 * maps.
	 */
	private static final Map<UUID, Kiln> KILNS = new HashMap<>();
	private static final Map<UUID, Long> FIZZLED = new HashMap<>();
	private static final Map<UUID, Long> TOLD = new HashMap<>();

	private SmeltingTouch() {
	}

	static void register() {
		PerkKey.verb((player, held) -> Perk.SMELTING_TOUCH.has(player)
				&& (KILNS.containsKey(player.getUUID()) || kilnable(player.level(), held)), SmeltingTouch::kiln);
	}

	/** Piec przyjmuje tylko stackowalne przedmioty, które da się przetopić. */
	private static boolean kilnable(ServerLevel level, ItemStack stack) {
		// Unstackable items are left out, so single tools or armour cannot be fed to the kiln.
		return stack.getMaxStackSize() > 1 && cook(level, stack) != null;
	}

	/** Czyści stan wszystkich graczy. */
	static void clear() {
		KILNS.clear();
		FIZZLED.clear();
		TOLD.clear();
	}

	static void forget(UUID player) {
		KILNS.remove(player);
		FIZZLED.remove(player);
		TOLD.remove(player);
	}

	/** WYNIK PIECA: rezultat i xp za JEDNĄ sztukę. */
	private record Cooked(ItemStack result, float xp) {
	}

	/**
	 * Wynik przetopienia jednej sztuki według przepisów pieca albo null.
	 * Jedzenie jest pomijane, zarówno jako wsad, jak i jako wynik.
	 */
	private static @Nullable Cooked cook(ServerLevel level, ItemStack stack) {
		if (stack.isEmpty() || stack.has(DataComponents.FOOD)) {
			return null;
		}
		var input = new SingleRecipeInput(stack.copyWithCount(1));
		var recipe = level.recipeAccess().getRecipeFor(RecipeType.SMELTING, input, level);
		if (recipe.isEmpty()) {
			return null;
		}
		ItemStack result = recipe.get().value().assemble(input);
		return result.isEmpty() || result.has(DataComponents.FOOD) ? null
				: new Cooked(result, recipe.get().value().experience());
	}

	/** Ile przetopień daje jedna sztuka paliwa. */
	private static int burns(Item fuel) {
		SkyblockConfig cfg = SkyblockConfig.get();
		if (fuel == Items.COAL || fuel == Items.CHARCOAL) {
			return cfg.smeltPerCoal;
		}
		if (fuel == Items.COAL_BLOCK) {
			return cfg.smeltPerCoalBlock;
		}
		return fuel == Items.DRIED_KELP_BLOCK ? cfg.smeltPerKelpBlock : 0;
	}

	/**
	 * Pokrywa do wanted przetopień z zapasu, w razie potrzeby paląc opał z
	 * ekwipunku. Zwraca liczbę pokrytych przetopień; nadwyżka wraca do zapasu.
	 */
	public static int fuel(ServerPlayer player, int wanted) {
		MiningState state = MiningState.get(player.level().getServer());
		int cooks = state.fuel(player.getUUID());
		// Burns whole fuel items until the request is covered, so one coal can leave leftover
		// cooks; these stay in the stored pool for later drops or kiln steps.
		while (cooks < wanted) {
			int burned = burnOne(player);
			if (burned <= 0) {
				break;
			}
			cooks += burned;
		}
		// Example: 2 stored, 5 wanted, one coal adds 8, giving 10; 5 are covered and 5 go back to
		// the pool. If fuel runs out first, covered is less than wanted and the pool drops to 0.
		int covered = Math.min(wanted, cooks);
		state.setFuel(player.getUUID(), cooks - covered);
		return covered;
	}

	/** Spala jedną sztukę pierwszego dostępnego opału z FUELS; liczba przetopień albo 0. */
	private static int burnOne(ServerPlayer player) {
		Inventory inventory = player.getInventory();
		for (Item fuel : FUELS) {
			// A fuel whose config value is 0 or negative is never consumed, so setting it to 0
			// turns that fuel off without removing it from FUELS.
			if (burns(fuel) <= 0) {
				continue;
			}
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack stack = inventory.getItem(slot);
				// Sloty zbroi (36-39) odpadają: opał bierzemy z ekwipunku albo z drugiej ręki.
				if ((slot >= 36 && slot != 40) || !stack.is(fuel)) {
					continue;
				}
				stack.shrink(1);
				inventory.setChanged();
				return burns(fuel);
			}
		}
		return 0;
	}

	/** Czy cokolwiek w ogóle da się spalić - żeby w ogóle zacząć. */
	private static boolean fuelled(ServerPlayer player) {
		if (MiningState.get(player.level().getServer()).fuel(player.getUUID()) > 0) {
			return true;
		}
		for (Item fuel : FUELS) {
			if (burns(fuel) > 0 && player.getInventory().contains(stack -> stack.is(fuel))) {
				return true;
			}
		}
		return false;
	}

	/** XP Z TOPU: część ułamkowa zaokrąglana w górę z prawdopodobieństwem równym jej wartości. */
	private static void orbs(ServerLevel level, Vec3 at, float xp) {
		int whole = Mth.floor(xp);
		// Example: 2.3 xp gives 2 orbs' worth, and 3 with probability 0.3, so the average matches
		// the recipe xp.
		if (level.getRandom().nextFloat() < xp - whole) {
			whole++;
		}
		if (whole > 0) {
			ExperienceOrb.award(level, at, whole);
		}
	}

	/** Dźwięk gaszenia i komunikat o braku opału, oba z ograniczoną częstotliwością. */
	private static void fizzle(ServerPlayer player, BlockPos pos) {
		long now = player.level().getGameTime();
		Long last = FIZZLED.get(player.getUUID());
		if (last == null || now - last >= FIZZLE_TICKS) {
			FIZZLED.put(player.getUUID(), now);
			player.level().playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.3F, 1.6F);
		}
		// Czas zapisujemy tylko wtedy, gdy Overlay faktycznie wysłał komunikat.
		Long told = TOLD.get(player.getUUID());
		// Overlay.send must stay inside the condition so it is only called after the cooldown has
		// passed.
		if ((told == null || now - told >= NO_FUEL_TICKS)
				&& Overlay.send(player, Component.translatable("message.ultimateskyblock.smelt_no_fuel")
						.withStyle(ChatFormatting.GRAY))) {
			TOLD.put(player.getUUID(), now);
		}
	}

	/** Zalicza przetopione sztuki i rodzaj wyniku do postępu perka. */
	private static void counted(ServerPlayer player, ItemStack result, int count) {
		Deeds.add(player, Perk.SMELTING_TOUCH, 0, count);
		Deeds.kind(player, Perk.SMELTING_TOUCH, 1, BuiltInRegistries.ITEM.getKey(result.getItem()).toString());
	}

	/**
	 * Przetapia dropy bloku wykopanego kilofem lub łopatą, o ile gracz ma perk
	 * włączony, nie jest w trybie kreatywnym i nie jest FakePlayerem.
	 */
	static void smelt(LootContext context, List<ItemStack> drops) {
		Harvest harvest = Harvest.current();
		BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
		// The harvest must match the block being looted; loot rolled for another block during the
		// same harvest is left alone.
		if (harvest == null || state == null || !state.is(harvest.state().getBlock()) || drops.isEmpty()) {
			return;
		}
		ServerPlayer player = harvest.player();
		ItemStack tool = player.getMainHandItem();
		boolean pickaxe = tool.is(ItemTags.PICKAXES) && state.is(BlockTags.MINEABLE_WITH_PICKAXE);
		boolean shovel = tool.is(ItemTags.SHOVELS) && state.is(BlockTags.MINEABLE_WITH_SHOVEL);
		if (player instanceof FakePlayer || player.isCreative() || (!pickaxe && !shovel)
				|| !PerkToggles.on(player, Perk.SMELTING_TOUCH)) {
			return;
		}
		ServerLevel level = player.level();
		BlockPos pos = harvest.pos();
		// Clay is handled on its own because the block drops clay balls, while the smelting input
		// is the clay block.
		if (state.is(Blocks.CLAY)) {
			clay(player, level, pos, drops);
			return;
		}
		List<ItemStack> cooked = new ArrayList<>();
		float xp = 0;
		boolean cold = false;
		// Each drop stack pulls fuel for its whole count; a partly covered stack keeps its
		// uncooked rest in drops, and cold records the shortfall.
		for (var it = drops.iterator(); it.hasNext(); ) {
			ItemStack drop = it.next();
			Cooked into = cook(level, drop);
			if (into == null) {
				continue;
			}
			int covered = fuel(player, drop.getCount());
			cold |= covered < drop.getCount();
			if (covered <= 0) {
				continue;
			}
			// The result count is multiplied by covered, so a recipe that yields 2 per item gives
			// 2 * covered.
			cooked.add(into.result().copyWithCount(into.result().getCount() * covered));
			xp += into.xp() * covered;
			counted(player, into.result(), covered);
			drop.shrink(covered);
			// Drops are removed through the iterator so the list can change safely; cooked results
			// are held in a separate list and added only after the loop, so they are not smelted a
			// second time.
			if (drop.isEmpty()) {
				it.remove();
			}
		}
		drops.addAll(cooked);
		orbs(level, Vec3.atCenterOf(pos), xp);
		if (cold) {
			fizzle(player, pos);
		}
	}

	/**
	 * Blok gliny zamienia się w jeden przetopiony blok; bez opału zostają
	 * cztery kulki gliny.
	 */
	private static void clay(ServerPlayer player, ServerLevel level, BlockPos pos,
			List<ItemStack> drops) {
		Cooked into = cook(level, new ItemStack(Items.CLAY));
		// Every clay ball and clay drop is removed, whatever the count, and is replaced by exactly
		// one smelted result for one cook of fuel.
		if (into == null || !drops.removeIf(drop -> drop.is(Items.CLAY_BALL) || drop.is(Items.CLAY))) {
			return;
		}
		if (fuel(player, 1) < 1) {
			// When there is no fuel, four balls are put back as a fixed count, not the drops that
			// were just removed.
			drops.add(new ItemStack(Items.CLAY_BALL, 4));
			fizzle(player, pos);
			return;
		}
		drops.add(into.result().copy());
		counted(player, into.result(), 1);
		orbs(level, Vec3.atCenterOf(pos), into.xp());
	}

	/** KLIK: włącza piec, a gdy już działa - gasi go. */
	private static boolean kiln(ServerPlayer player, ItemStack held) {
		// A second click only stops a running kiln, whatever is held, and it never starts a new
		// one in the same click.
		if (KILNS.remove(player.getUUID()) != null) {
			Overlay.send(player, Component.translatable("message.ultimateskyblock.kiln_stopped")
					.withStyle(ChatFormatting.GRAY));
			return true;
		}
		Cooked into = cook(player.level(), held);
		// kilnable calls cook again; into is kept separately because the start message needs its
		// result name.
		if (into == null || !kilnable(player.level(), held)) {
			return false;
		}
		// This only checks that fuel exists; no fuel is used until the first tick.
		if (!fuelled(player)) {
			fizzle(player, player.blockPosition());
			return false;
		}
		KILNS.put(player.getUUID(), new Kiln(player.getInventory().getSelectedSlot(),
				held.getItem(), player.level().getGameTime()));
		Overlay.send(player, Component.translatable("message.ultimateskyblock.kiln_started",
						held.getHoverName(), into.result().getHoverName())
				.withStyle(ChatFormatting.GOLD));
		player.level().playSound(null, player.blockPosition(), SoundEvents.FURNACE_FIRE_CRACKLE,
				SoundSource.PLAYERS, 0.8F, 1.0F);
		return true;
	}

	/** Co kilnTicks ticków każdy piec przetapia jedną sztukę, aż skończy się wsad lub opał. */
	static void tick(MinecraftServer server) {
		if (KILNS.isEmpty()) {
			return;
		}
		// Overworld time is used for every kiln, and the kilns also compare their own start time
		// against it.
		long now = server.overworld().getGameTime();
		// kilnTicks is clamped to at least 1, so a config value of 0 or below smelts every tick
		// instead of stalling.
		int every = Math.max(1, SkyblockConfig.get().kilnTicks);
		Iterator<Map.Entry<UUID, Kiln>> it = KILNS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Kiln> entry = it.next();
			Kiln kiln = entry.getValue();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				// Gracz wylogował się: piec gaśnie.
				it.remove();
				continue;
			}
			if (now < kiln.next) {
				continue;
			}
			// Scheduling starts from now, not from the old next, so time lost while the player was
			// offline or the server lagged is never made up.
			kiln.next = now + every;
			String end = cookOne(player, kiln);
			if (end != null) {
				it.remove();
				// Xp builds up across the run and is paid out once when the kiln stops; stopping
				// by a click or by logging out pays nothing.
				orbs(player.level(), player.position(), kiln.xp);
				Overlay.send(player, Component.translatable(end, kiln.cooked).withStyle(ChatFormatting.GRAY));
			}
		}
	}

	/**
	 * Przetapia jedną sztukę z wybranego slotu. Zwraca klucz komunikatu
	 * kończącego pracę pieca albo null, gdy piec pracuje dalej.
	 */
	private static @Nullable String cookOne(ServerPlayer player, Kiln kiln) {
		ItemStack stack = player.getInventory().getItem(kiln.slot);
		// Switching the hotbar slot, or replacing the item in that slot, ends the run as a normal
		// finish.
		if (!player.isAlive() || player.getInventory().getSelectedSlot() != kiln.slot
				|| !stack.is(kiln.item)) {
			return "message.ultimateskyblock.kiln_done";
		}
		Cooked into = cook(player.level(), stack);
		if (into == null) {
			return "message.ultimateskyblock.kiln_done";
		}
		if (fuel(player, 1) < 1) {
			fizzle(player, player.blockPosition());
			return "message.ultimateskyblock.kiln_cold";
		}
		stack.shrink(1);
		ItemStack out = into.result().copy();
		// Anything that does not fit in the inventory is dropped at the player, so no output is
		// lost.
		if (!player.getInventory().add(out) && !out.isEmpty()) {
			player.drop(out, false, Prediction.SERVER_ONLY);
		}
		kiln.xp += into.xp();
		kiln.cooked++;
		counted(player, into.result(), 1);
		// Płomyk przy dłoni gracza.
		ServerLevel level = player.level();
		Vec3 hand = player.getEyePosition().add(player.getViewVector(1.0F).scale(0.6))
				.subtract(0, 0.4, 0);
		level.sendParticles(ParticleTypes.FLAME, hand.x, hand.y, hand.z, 1, 0.08, 0.08, 0.08, 0.0);
		// The crackle plays on the 1st, 9th, 17th and later items, once every 8.
		if (kiln.cooked % 8 == 1) {
			level.playSound(null, player.blockPosition(), SoundEvents.FURNACE_FIRE_CRACKLE,
					SoundSource.PLAYERS, 0.6F, 1.1F);
		}
		// The slot is checked after smelting, so the last item ends the run on this tick instead
		// of on the next one.
		return stack.isEmpty() ? "message.ultimateskyblock.kiln_done" : null;
	}

	/** Czy gracz ma teraz włączony piec. */
	public static boolean cooking(ServerPlayer player) {
		return KILNS.containsKey(player.getUUID());
	}
}
