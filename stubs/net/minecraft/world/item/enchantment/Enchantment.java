// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment with its effect components.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record Enchantment(Component description, int maxLevel, DataComponentMap effects) {
    /** An enchantment file: its "description" and "max_level" (its effects are not read). */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("description").forGetter(Enchantment::description),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::maxLevel))
            .apply(i, (description, maxLevel) -> new Enchantment(description, maxLevel, DataComponentMap.EMPTY)));

    public int getMaxLevel() {
        return maxLevel;
    }
}
