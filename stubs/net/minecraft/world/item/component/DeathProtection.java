// Stand-in for Minecraft's net.minecraft.world.item.component.DeathProtection: an item that saves its holder from death.
package net.minecraft.world.item.component;

import java.util.List;

public record DeathProtection(List<Object> deathEffects) {
    /**
     * Empty here, unlike Minecraft's totem, which clears effects then gives regeneration,
     * absorption and fire resistance.
     */
    public static final DeathProtection TOTEM_OF_UNDYING = new DeathProtection(List.of());
}
