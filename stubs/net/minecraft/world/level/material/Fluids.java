// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the fluid types.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty") {
        @Override
        public FluidState getSource(boolean falling) {
            return defaultFluidState();
        }
    };
    public static final Fluid WATER = new Fluid("water") {};
    public static final Fluid LAVA = new LavaFluid();

    private Fluids() {}
}
