// Stand-in for Minecraft's net.minecraft.tags.FluidTags: the vanilla Fluid tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = create("lava");

    static {
        // The vanilla tag's member, as the game's data pack fills it.
        net.minecraft.core.registries.BuiltInRegistries.FLUID.bindTag(LAVA, java.util.List.of(
                net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(net.minecraft.world.level.material.Fluids.LAVA)));
    }

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(name));
    }
}
