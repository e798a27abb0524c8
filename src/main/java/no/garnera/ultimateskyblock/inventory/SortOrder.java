package no.garnera.ultimateskyblock.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.content.ModItems;

/**
 * Buckets for sorting; the declaration order of the constants is the sort order, so reordering
 * them reorders every sorted inventory.
 */
public final class SortOrder {
	public enum Category {
		WEAPON, TOOL, ARMOR, ACCESSORY, CONSUMABLE, AMMO, BLOCK, PLACEABLE, MATERIAL, MISC
	}

	/**
	 * Category first, then rarer before commoner, then registry id as text, then larger stacks
	 * first. Stacks equal on all four keys compare as equal.
	 */
	public static final Comparator<ItemStack> COMPARATOR = Comparator
			.comparing(SortOrder::category)
			.thenComparing(SortOrder::rarity, Comparator.reverseOrder())
			.thenComparing(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString())
			.thenComparing(ItemStack::getCount, Comparator.reverseOrder());

	private SortOrder() {
	}

	/** The first matching category wins, most specific first. Food components beat block items. */
	public static Category category(ItemStack stack) {
		// Checked before TOOL, so a stack carrying both a weapon and a tool component sorts as a
		// weapon.
		if (stack.has(DataComponents.WEAPON)
				|| stack.has(DataComponents.CHARGED_PROJECTILES)
				|| stack.is(Items.BOW)
				|| stack.is(Items.TRIDENT)
				|| stack.is(Items.MACE)) {
			return Category.WEAPON;
		}
		if (stack.has(DataComponents.TOOL)
				|| stack.is(Items.FISHING_ROD)
				|| stack.is(Items.FLINT_AND_STEEL)
				|| stack.is(Items.SHEARS)
				|| stack.is(Items.BRUSH)
				|| stack.is(Items.SPYGLASS)
				|| stack.is(Items.COMPASS)
				|| stack.is(Items.RECOVERY_COMPASS)
				|| stack.is(Items.CLOCK)
				|| stack.is(ModItems.TUNED_COMPASS)) {
			return Category.TOOL;
		}
		// Gliders, death protection and attack blockers: elytra, totem, shield.
		if (stack.has(DataComponents.GLIDER) || stack.has(DataComponents.DEATH_PROTECTION) || stack.has(DataComponents.BLOCKS_ATTACKS)) {
			return Category.ACCESSORY;
		}
		// Only humanoid armour slots count; an equippable in any other slot falls through to the
		// later checks.
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		if (equippable != null && equippable.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
			return Category.ARMOR;
		}
		// Checked before the block test, so an edible or drinkable block item sorts as a
		// consumable.
		if (stack.has(DataComponents.FOOD) || stack.has(DataComponents.CONSUMABLE) || stack.has(DataComponents.POTION_CONTENTS)) {
			return Category.CONSUMABLE;
		}
		if (stack.is(ItemTags.ARROWS) || stack.is(Items.FIREWORK_ROCKET)) {
			return Category.AMMO;
		}
		if (stack.getItem() instanceof BlockItem block) {
			return isFullBlock(block.getBlock()) ? Category.BLOCK : Category.PLACEABLE;
		}
		// A non-block item that stacks past one is treated as a material; single-stack leftovers
		// land in MISC.
		if (stack.getMaxStackSize() > 1) {
			return Category.MATERIAL;
		}
		return Category.MISC;
	}

	/** A full collision shape taking up the whole block: cobble, wool, dirt. Doors, fences and panes are not. */
	private static boolean isFullBlock(Block block) {
		// Only the default state is tested, with no world and a zero position, so the answer is
		// the same for every placed variant.
		BlockState state = block.defaultBlockState();
		return Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
	}

	private static Rarity rarity(ItemStack stack) {
		// A missing data component reads as common, never as an error.
		return stack.getOrDefault(DataComponents.RARITY, Rarity.COMMON);
	}

	/**
	 * Merge stacks of the same item and components up to their max stack size, then order the lot by the sort rules. Never loses or mints
	 * an item: every count is moved, not made. Empty stacks drop out. Does not mutate the input.
	 */
	public static List<ItemStack> mergeAndSort(List<ItemStack> stacks) {
		List<ItemStack> merged = new ArrayList<>();
		for (ItemStack candidate : stacks) {
			if (candidate.isEmpty()) {
				continue;
			}
			// Works on a copy, so the caller's stacks keep their counts; only stacks already in
			// the merged list are grown.
			ItemStack remaining = candidate.copy();
			// First fit: earlier merged stacks fill to their max before a new stack is started.
			// Two stacks of 40 with a max of 64 become 64 and 16.
			for (ItemStack target : merged) {
				if (remaining.isEmpty()) {
					break;
				}
				// Equal components are required, so differently enchanted or named copies of one
				// item never merge.
				if (ItemStack.isSameItemSameComponents(target, remaining) && target.getCount() < target.getMaxStackSize()) {
					int move = Math.min(remaining.getCount(), target.getMaxStackSize() - target.getCount());
					target.grow(move);
					remaining.shrink(move);
				}
			}
			if (!remaining.isEmpty()) {
				merged.add(remaining);
			}
		}
		// List.sort is stable, so identical keys keep their relative order.
		merged.sort(COMPARATOR);
		return merged;
	}
}
