// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, Optional<Holder<WorldClock>> defaultClock) {

    public boolean hasFixedTime() {
        return defaultClock.isEmpty() && !hasSkyLight;
    }
}
