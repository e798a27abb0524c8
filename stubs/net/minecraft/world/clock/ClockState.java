// Stand-in for Minecraft's net.minecraft.world.clock.ClockState: a clock's current time and rate.
package net.minecraft.world.clock;

public record ClockState(long totalTicks, float rate) {
}
