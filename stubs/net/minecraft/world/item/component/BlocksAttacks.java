// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks: marks an item that blocks like a shield.
package net.minecraft.world.item.component;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
}
