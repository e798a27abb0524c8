// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: what a level's saved settings hold.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    /** Where players respawn without a bed: a position in a dimension, with the facing. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public static final RespawnData DEFAULT = new RespawnData(GlobalPos.of(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F);

        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(GlobalPos.of(dimension, pos.immutable()), yaw, pitch);
        }

        public BlockPos pos() {
            return globalPos.pos();
        }

        public ResourceKey<Level> dimension() {
            return globalPos.dimension();
        }
    }

    RespawnData getRespawnData();
}
