package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;

import no.garnera.ultimateskyblock.boss.ability.DeepLine;
import no.garnera.ultimateskyblock.team.TeamState;

import org.jspecify.annotations.Nullable;

/**
 * Boss items: the grade and boss-id components, the boss item tag, the hotbar charm rule, and the
 * dressing of a boss item with its gear's enchantments, signature, reach and rarity.
 */
public final class BossItems
{
	/** Most charms that count at once. */
	public static final int MAX_CHARMS = 3;

	/** The grade a boss item was made at: plain or fine. */
	public enum Grade
	{
		/**
		 * Saved stacks store these names, so renaming a constant breaks decoding of existing
		 * items.
		 */
		PLAIN, FINE;

		public static final Codec<Grade> CODEC = Codec.stringResolver(Enum::name, Grade::valueOf);
		/**
		 * Ids on the wire are ordinals, so reordering or inserting constants changes what both
		 * sides read; the saved form uses names instead.
		 */
		public static final StreamCodec<ByteBuf, Grade> STREAM_CODEC =
			ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);
	}

	/** Every boss item. */
	public static final TagKey<Item> TAG = TagKey.create(Registries.ITEM,
		Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_items"));

	public static final DataComponentType<Grade> GRADE = Registry.register(
		BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_grade"),
		DataComponentType.<Grade>builder()
			.persistent(Grade.CODEC).networkSynchronized(Grade.STREAM_CODEC).build());

	/** The boss a stack belongs to, by id. */
	public static final DataComponentType<String> BOSS_OF = Registry.register(
		BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_of"),
		DataComponentType.<String>builder()
			.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8).build());

	/** Modifier id of the reach attribute bonus. */
	private static final Identifier REACH = Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_reach");

	/** Live registries, set while the server runs. */
	private static volatile HolderLookup.@Nullable Provider registries;
	private BossItems() {}

	public static void register()
	{
		ThrownHarpoon.register();
		DeepLine.register();
		// Only set between start and stop, so finish without registries leaves stacks undressed
		// instead of failing.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> registries = server.registryAccess());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> registries = null);
	}

	/**
	 * The charm counting, without a server: lowest hotbar slots first, each charm once, at most
	 * {@link #MAX_CHARMS}.
	 */
	public static final class Rules
	{
		private Rules() {}

		public static Set<String> charmIds()
		{
			return Bosses.charmIds();
		}

		/**
		 * The slots that count out of this hotbar, in order, {@link #MAX_CHARMS} at most. A second copy
		 * of a charm does not count.
		 */
		public static List<Integer> countingSlots(List<String> hotbar)
		{
			var charms = charmIds();
			var out = new ArrayList<Integer>();
			var seen = new HashSet<String>();

			// Only the first nine entries are read, and the scan stops once three slots count; a
			// longer list is cut at the hotbar.
			for (int slot = 0; slot < Math.min(9, hotbar.size()) && out.size() < MAX_CHARMS; slot++)
			{
				var id = hotbar.get(slot);
				// The seen set makes a second copy of a charm skip its slot, so the next distinct
				// charm can count instead.
				if (id != null && charms.contains(id) && seen.add(id)) out.add(slot);
			}
			return out;
		}
	}

	/** The charm id behind a stack, or null if it is no charm. */
	public static @Nullable String charmId(ItemStack stack)
	{
		if (stack.isEmpty()) return null;
		var id = BuiltInRegistries.ITEM.getKey(stack.getItem());

		// Only items in this mod's namespace qualify; a foreign item with a matching path is no
		// charm.
		return id.getNamespace().equals("ultimateskyblock") && Rules.charmIds().contains(id.getPath()) ? id.getPath() : null;
	}

	public static List<Integer> countingSlots(List<ItemStack> hotbar)
	{
		// Slots stay aligned with the hotbar: non-charms become null, so the returned slot numbers
		// index the original list.
		var ids = new ArrayList<@Nullable String>();
		for (var stack : hotbar) ids.add(charmId(stack));

		return Rules.countingSlots(ids);
	}

	/** The charms held and counted; spectators, the dead and ghosts hold none. */
	public static List<ItemStack> activeCharms(ServerPlayer player)
	{
		if (player.isSpectator() || !player.isAlive()
			|| TeamState.get(player.level().getServer()).isGhost(player.getUUID()))
			return List.of();

		var hotbar = new ArrayList<ItemStack>(9);
		for (int slot = 0; slot < 9; slot++) hotbar.add(player.getInventory().getItem(slot));
		var out = new ArrayList<ItemStack>();
		// Returns the live inventory stacks, not copies.
		for (int slot : countingSlots(hotbar)) out.add(hotbar.get(slot));

		return out;
	}

	public static Optional<Grade> grade(ItemStack stack)
	{
		return Optional.ofNullable(stack.get(GRADE));
	}

	/** The boss id a stack carries in {@link #BOSS_OF}. */
	public static Optional<String> boss(ItemStack stack)
	{
		return Optional.ofNullable(stack.get(BOSS_OF));
	}

	/**
	 * The boss a stack belongs to: by its {@link #BOSS_OF} id, or, when it carries none, by the power
	 * item it is.
	 */
	public static Optional<Bosses.Def> def(ItemStack stack)
	{
		var forged = boss(stack).flatMap(Bosses::def);
		// A stack's own boss id wins; only without one, or with an unknown id, is the item type
		// consulted.
		if (forged.isPresent() || stack.isEmpty()) return forged;
		var id = BuiltInRegistries.ITEM.getKey(stack.getItem());

		return id.getNamespace().equals("ultimateskyblock") ? Bosses.ofPower(id.getPath()) : Optional.empty();
	}

	/** A stack without a grade component counts as plain. */
	public static Grade gradeOrPlain(ItemStack stack)
	{
		return grade(stack).orElse(Grade.PLAIN);
	}

	/** A rider by name, off the stack's own boss and grade. */
	public static Optional<Bosses.Rider> rider(ItemStack stack, String riderId)
	{
		return def(stack).map(Bosses.Def::gear)
			.flatMap(gear -> gear.loadout(gradeOrPlain(stack)).rider(riderId));
	}

	public static boolean isBossItem(ItemStack stack)
	{
		return !stack.isEmpty() && stack.is(TAG);
	}

	/** The power item at a grade, carrying its boss id, dressed with the given registries. */
	public static ItemStack stack(HolderLookup.Provider registries, Bosses.Def def, Grade grade)
	{
		var item = BuiltInRegistries.ITEM.getValue(def.powerId());
		var stack = new ItemStack(item);
		stack.set(GRADE, grade);
		stack.set(BOSS_OF, def.id());
		finish(stack, registries, def, grade);
		return stack;
	}

	/**
	 * Dresses a stack that carries a grade and a boss id with gear, once the server's registries are
	 * live; otherwise leaves it as it is.
	 */
	public static ItemStack finish(ItemStack stack)
	{
		var registries = BossItems.registries;
		var def = boss(stack).flatMap(Bosses::def);
		var grade = grade(stack);

		// A stack with an unknown boss, no grade or gear-less boss is returned untouched.
		if (registries != null && def.isPresent() && grade.isPresent()
			&& def.get().gear() != null)
			finish(stack, registries, def.get(), grade.get());
		return stack;
	}

	/** Writes the gear's enchantments, signature, reach and rarity for the grade. */
	private static void finish(ItemStack stack, HolderLookup.Provider registries,
		Bosses.Def def, Grade grade)
	{
		var gear = def.gear();
		if (gear == null) return;
		var load = gear.loadout(grade);
		var enchantments = registries.lookupOrThrow(Registries.ENCHANTMENT);
		// Starting empty means enchantments already on the stack are replaced, not merged.
		var set = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
		load.enchantments().forEach((key, level) ->
			enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(key))).ifPresent(h -> set.set(h, level)));

		// Fine items carry the signature at level 2, plain at level 1.
		var signature =
			grade == Grade.FINE ? 2 : 1;
		enchantments.get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("ultimateskyblock", gear.signature().id())))
			.ifPresent(h -> set.set(h, signature));
		stack.set(DataComponents.ENCHANTMENTS, set.toImmutable());

		// Reach goes in as an attribute modifier, not an enchantment.
		load.rider("reach").ifPresent(reach -> {
			// The reach modifier is added to whatever modifiers the stack already has.
			var base = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
			stack.set(DataComponents.ATTRIBUTE_MODIFIERS, base.withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
				new AttributeModifier(REACH, reach.number("amount", 0.5 * reach.level()), AttributeModifier.Operation.ADD_VALUE),
				EquipmentSlotGroup.MAINHAND));
		});

		// Plain stacks keep whatever rarity the item already has.
		if (grade == Grade.FINE)
			stack.set(DataComponents.RARITY, Rarity.EPIC);
	}

	/**
	 * Whether the anvil may combine a boss item with the right-hand stack: nothing, or the boss's
	 * material; without a known boss, whatever the vanilla {@link Repairable} component accepts.
	 */
	public static boolean anvilAllows(ItemStack left, ItemStack right)
	{
		// Two boss items never combine, and a non-boss on the left is refused here too.
		if (!isBossItem(left) || isBossItem(right))
			return false;
		if (right.isEmpty())
			return true;
		var boss = def(left);
		if (boss.isPresent()) {
			// Material is compared as a parsed identifier, so only that exact item passes.
			return BuiltInRegistries.ITEM.getKey(right.getItem()).equals(Identifier.parse(boss.get().material()));
		}
		var repairable = left.get(DataComponents.REPAIRABLE);
		return repairable != null && repairable.isValidRepairItem(right);
	}

	/** What a boss weapon deals when thrown: its main-hand attack damage. Other weapons keep the vanilla value. */
	public static float thrownDamage(ItemStack weapon, float vanilla)
	{
		if (!isBossItem(weapon)) return vanilla;
		// The computation starts from base 1, so a stack with no attack modifiers deals 1.
		return (float) weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
			.compute(Attributes.ATTACK_DAMAGE, 1, EquipmentSlot.MAINHAND);
	}

	/** The level of the given signature enchantment on a stack, or zero. */
	public static int signatureLevel(ItemStack stack, String signature)
	{
		for (var entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet())
			if (entry.getKey().unwrapKey().filter(k -> k.identifier().getNamespace().equals("ultimateskyblock")
				&& k.identifier().getPath().equals(signature)).isPresent())
				return entry.getIntValue();
		return 0;
	}
}
