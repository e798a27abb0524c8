// Stand-in for Minecraft's net.minecraft.world.level.material.LavaFluid: the lava fluid type.
package net.minecraft.world.level.material;

public class LavaFluid extends Fluid {
    public LavaFluid() {
        super("lava");
    }
}
