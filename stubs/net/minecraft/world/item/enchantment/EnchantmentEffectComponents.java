// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents: effect kinds an enchantment can carry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

public final class EnchantmentEffectComponents {
    /** Items with it stay with their owner on death. */
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().build();
    /** Durability repaired per experience point, per enchantment level. */
    public static final DataComponentType<Float> REPAIR_WITH_XP = DataComponentType.<Float>builder().build();

    private EnchantmentEffectComponents() {
    }
}
