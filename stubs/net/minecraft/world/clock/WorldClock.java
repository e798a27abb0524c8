// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock: a named clock a dimension keeps time by.
package net.minecraft.world.clock;

public record WorldClock(String name) {
}
