// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: the enchantments on a stack and their levels.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Set;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** Written as a map of enchantment ids to levels; read through the registries that know the enchantments. */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(RegistryFixedCodec.create(Registries.ENCHANTMENT), Codec.INT)
            .xmap(map -> map.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(map)), e -> e.levels);

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet());
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + levels;
    }

    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new Object2IntLinkedOpenHashMap<>(from.levels);
        }

        /**
         * Levels above 255 are stored as given in this stub, while Minecraft caps them at 255;
         * zero or less removes the enchantment in both.
         */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, level);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getInt(enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return levels.keySet();
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels));
        }
    }
}
