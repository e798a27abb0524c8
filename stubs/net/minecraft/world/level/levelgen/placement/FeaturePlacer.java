// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.FeaturePlacer: places features into a level as a
// chunk is decorated.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class FeaturePlacer {
    /** Places the feature at the origin if its biome there has it; the stand-in's features place nothing. */
    public boolean placeWithBiomeCheck(PlacedFeature feature, RandomSource random, BlockPos origin) {
        return false;
    }
}
