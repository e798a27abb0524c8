// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: a readable level with registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();

    /** The light at the position: sky light less the darkening, or block light if more. */
    int getRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken);
}
