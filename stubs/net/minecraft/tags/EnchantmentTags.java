// Stand-in for Minecraft's net.minecraft.tags.EnchantmentTags: the vanilla Enchantment tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Declares keys only; no members are bound, unlike the game's data-pack-filled tags.
 */
public final class EnchantmentTags {
    public static final TagKey<Enchantment> ON_RANDOM_LOOT = create("on_random_loot");
    public static final TagKey<Enchantment> PREVENTS_BEE_SPAWNS_WHEN_MINING = create("prevents_bee_spawns_when_mining");

    private EnchantmentTags() {
    }

    private static TagKey<Enchantment> create(String name) {
        return TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
