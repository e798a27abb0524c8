// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: spawning mobs where the biome allows them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** The mob counts of a spawn pass. */
    public static class SpawnState {
    }

    /** Checked before a mob of a type is made at a position. */
    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, ChunkAccess chunk);
    }

    /** Told of each mob spawned. */
    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }

    /** Whether the position is inside a nether fortress (for monsters, which use the fortress spawn list there). */
    public static boolean isInNetherFortressBounds(BlockPos pos, ServerLevel level, MobCategory category, StructureManager structures) {
        if (category != MobCategory.MONSTER || !level.getBlockState(pos.below()).is(net.minecraft.world.level.block.Blocks.NETHER_BRICKS)) {
            return false;
        }
        Structure fortress = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        return fortress != null && structures.getStructureAt(pos, fortress).isValid();
    }

    /** Spawns one mob of the category at the position, picked from the biome's list, if the predicate allows it. */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk, BlockPos pos,
            SpawnPredicate predicate, AfterSpawnCallback callback) {
        var mobs = level.getChunkSource().getGenerator().getMobsAt(level, level.structureManager(), category, pos);
        var pick = mobs.getRandom(level.getRandom());
        if (pick.isEmpty()) return;
        MobSpawnSettings.SpawnerData data = pick.get();
        if (!predicate.test(data.type(), level, pos, chunk)) return;
        if (!(data.type().create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(mob)) return;
        level.addFreshEntityWithPassengers(mob);
        callback.run(mob, chunk);
    }
}
