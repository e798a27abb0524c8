// Stand-in for Minecraft's net.minecraft.world.attribute.SpatialAttributeInterpolator: blends values across space; here a marker.
package net.minecraft.world.attribute;

public class SpatialAttributeInterpolator {
}
