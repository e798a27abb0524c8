// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the fluid types, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only three types: water and lava here have no separate flowing types, unlike the
 * game's FLOWING_WATER and FLOWING_LAVA.
 */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid("empty") {
        @Override
        public FluidState getSource(boolean falling) {
            return defaultFluidState();
        }

        @Override
        public FluidState getFlowing(int amount, boolean falling) {
            return defaultFluidState();
        }
    });
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new WaterFluid());
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new LavaFluid());

    private Fluids() {}
}
