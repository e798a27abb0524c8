// Stand-in for Minecraft's net.minecraft.client.renderer.entity.FishingHookRenderer (named as a mixin target only).
package net.minecraft.client.renderer.entity;

public class FishingHookRenderer {
}
