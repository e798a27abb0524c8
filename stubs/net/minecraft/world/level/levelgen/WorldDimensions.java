// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: a world's dimensions by key, and whether
// they are stable (a world with an unstable one is experimental).
package net.minecraft.world.level.levelgen;

import java.util.Map;

import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    /** Stable only when every dimension is. */
    public Lifecycle lifecycle() {
        Lifecycle out = Lifecycle.stable();
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> e : dimensions.entrySet()) {
            if (checkStability(e.getKey(), e.getValue()) != Lifecycle.stable()) out = Lifecycle.experimental();
        }
        return out;
    }

    /** A dimension is stable when it is one of the game's own and its noise generator (if any) has the game's settings. */
    private static Lifecycle checkStability(ResourceKey<LevelStem> key, LevelStem dimension) {
        boolean vanilla = key.identifier().getNamespace().equals("minecraft")
                && (!(dimension.generator() instanceof NoiseBasedChunkGenerator noise)
                        || noise.generatorSettings().unwrapKey().map(k -> k.identifier().getNamespace().equals("minecraft")).orElse(false));
        return vanilla ? Lifecycle.stable() : Lifecycle.experimental();
    }
}
