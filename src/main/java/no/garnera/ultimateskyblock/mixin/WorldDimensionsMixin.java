/*
 * Makes checkStability report stable for a dimension whose noise-based generator uses settings
 * keyed under the ultimateskyblock namespace; every other dimension gets the vanilla result.
 */
package no.garnera.ultimateskyblock.mixin;

import com.mojang.serialization.Lifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dimensions whose noise generator uses this mod's settings are reported as
 * stable, so the world is not treated as experimental.
 */
@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsMixin {

    @Inject(method = "checkStability", at = @At("HEAD"), cancellable = true)
    private static void ultimateskyblock$ourGeneratorsAreStable(
            ResourceKey<LevelStem> key, LevelStem dimension,
            CallbackInfoReturnable<Lifecycle> cir) {
        // Settings in a direct holder have no key, so unwrapKey is empty and orElse(false) leaves
        // vanilla's check in place; a key in the "minecraft" namespace also falls through, while
        // an "ultimateskyblock" key returns stable.
        if (dimension.generator() instanceof NoiseBasedChunkGenerator generator
                && generator.generatorSettings().unwrapKey()
                        .map(settings -> settings.identifier().getNamespace()
                                .equals("ultimateskyblock"))
                        .orElse(false)) {
            cir.setReturnValue(Lifecycle.stable());
        }
    }
}
