// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final Item item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        this.type = type;
        this.item = item;
    }

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        // An empty stack is accepted here, while the game's constructor throws.
        this(type, stack.getItem());
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public Item getItem() { return item; }
}
