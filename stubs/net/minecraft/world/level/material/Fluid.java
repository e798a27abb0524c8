// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;

    protected Fluid(String name) {
        this.name = name;
    }

    public FluidState defaultFluidState() {
        return new FluidState(this, false, 0);
    }

    public FluidState getSource(boolean falling) {
        return new FluidState(this, true, 8);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, false, amount);
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
