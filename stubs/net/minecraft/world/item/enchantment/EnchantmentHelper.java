// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: reads the enchantments on stacks.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /** Whether any enchantment on the stack carries the effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (e.isBound() && e.value().effects().has(effect)) return true;
        }
        return false;
    }

    public static boolean hasTag(ItemStack stack, TagKey<Enchantment> tag) {
        for (Holder<Enchantment> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (e.is(tag)) return true;
        }
        return false;
    }

    /** Durability repaired for the given experience: each enchantment with REPAIR_WITH_XP multiplies it by its rate and level. */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int xp) {
        float out = xp;
        for (var entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            Holder<Enchantment> e = entry.getKey();
            Float rate = e.isBound() ? e.value().effects().get(EnchantmentEffectComponents.REPAIR_WITH_XP) : null;
            if (rate != null) out *= rate * entry.getIntValue();
        }
        return (int) out;
    }

    /** The stand-in's enchantments carry no damage effects, so the damage is unchanged. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    /** The stand-in's enchantments carry no post-attack effects. */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }

    /** Puts one random enchantment from the options on the stack, at a level up to what the level budget allows. */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, Stream<Holder<Enchantment>> options) {
        List<Holder<Enchantment>> list = options.toList();
        if (list.isEmpty()) return stack;
        // Picks one option at random and adds only that one; the game weights the options and may
        // add several.
        Holder<Enchantment> pick = list.get(random.nextInt(list.size()));
        int max = pick.isBound() ? Math.max(1, pick.value().getMaxLevel()) : 1;
        // Level 25 gives 1 + 25/10 = 3, capped at the max; the game picks levels by enchanting
        // cost instead.
        int lvl = Math.max(1, Math.min(max, 1 + level / 10));
        boolean book = stack.is(Items.BOOK);
        ItemStack out = book ? stack.transmuteCopy(Items.ENCHANTED_BOOK, 1) : stack;
        DataComponentType<ItemEnchantments> type = book ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(out.getOrDefault(type, ItemEnchantments.EMPTY));
        m.set(pick, lvl);
        out.set(type, m.toImmutable());
        return out;
    }
}
