// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: reads a level's sky and block light.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    /** The light of one layer. */
    public interface LayerListener {
        int getLightValue(BlockPos pos);
    }

    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public LayerListener getLayerListener(LightLayer layer) {
        return pos -> level.getBrightness(layer, pos);
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return level.getRawBrightness(pos, skyDarken);
    }
}
