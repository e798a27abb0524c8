// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: per-item cooldowns, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public ItemCooldowns() {
    }

    /** The group a stack's cooldown is kept under: its item id. */
    public Identifier getCooldownGroup(ItemStack stack) {
        // Always the item id here, while the game first takes a stack's use_cooldown group when it
        // has one.
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(getCooldownGroup(stack));
        return end != null && end > tickCount;
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }

    public void addCooldown(ItemStack stack, int ticks) {
        addCooldown(getCooldownGroup(stack), ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        endTicks.put(group, tickCount + ticks);
    }

    public void removeCooldown(Identifier group) {
        endTicks.remove(group);
    }
}
