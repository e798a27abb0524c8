// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment with its effect components.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel, DataComponentMap effects) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
