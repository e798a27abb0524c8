// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: keys of the vanilla enchantments the mod names.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> MENDING = key("mending");

    private Enchantments() {
    }

    /** The vanilla data pack's entries for these keys (the stand-in knows no more of them). */
    public static void bootstrap(net.minecraft.core.Registry<Enchantment> registry) {
        registry.registerEntry(SILK_TOUCH, new Enchantment(net.minecraft.network.chat.Component.translatable(
                "enchantment.minecraft.silk_touch"), 1, net.minecraft.core.component.DataComponentMap.EMPTY));
        registry.registerEntry(MENDING, new Enchantment(net.minecraft.network.chat.Component.translatable(
                "enchantment.minecraft.mending"), 1, net.minecraft.core.component.DataComponentMap.builder()
                .set(EnchantmentEffectComponents.REPAIR_WITH_XP, 2.0F).build()));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
