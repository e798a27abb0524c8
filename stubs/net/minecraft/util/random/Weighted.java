// Stand-in for Minecraft's net.minecraft.util.random.Weighted: a value with a weight.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {
}
