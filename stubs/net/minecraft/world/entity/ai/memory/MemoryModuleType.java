// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: the kinds of memory a brain holds.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;

/**
 * Holds only a name: no registry entry or codec, unlike the game's types.
 */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<ItemEntity> NEAREST_VISIBLE_WANTED_ITEM = new MemoryModuleType<>("nearest_visible_wanted_item");
    public static final MemoryModuleType<UUID> LIKED_PLAYER = new MemoryModuleType<>("liked_player");
    public static final MemoryModuleType<net.minecraft.world.entity.player.Player> TEMPTING_PLAYER = new MemoryModuleType<>("tempting_player");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
