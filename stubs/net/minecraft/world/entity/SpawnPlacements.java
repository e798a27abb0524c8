// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: where a type may spawn; here a monster needs
// a solid block under free space, and other types only the free space.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

public final class SpawnPlacements {
    private SpawnPlacements() {
    }

    public static boolean isSpawnPositionOk(EntityType<?> type, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Ignores reason and random; Minecraft runs the type's registered spawn rule.
     */
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevel level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (type.getCategory() == MobCategory.MONSTER) return !level.getBlockState(pos.below()).isAir();
        return true;
    }
}
