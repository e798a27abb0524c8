// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: a readable level with registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();
}
