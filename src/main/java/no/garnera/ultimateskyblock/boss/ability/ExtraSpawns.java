package no.garnera.ultimateskyblock.boss.ability;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;

import org.jspecify.annotations.Nullable;

/** Drops one Mob into free space beside an existing one. */
final class ExtraSpawns {
    private static final int TRIES = 8;

    private ExtraSpawns() {}

    /** @return the spawned mob, null if no try found a legal spot (with {@code playerDistance} > 0, none without a player in range) or the mob could not be created */
    static <T extends Mob> @Nullable T beside(ServerLevel level, EntityType<T> type, Mob first,
            EntitySpawnReason reason, double playerDistance) {
        RandomSource random = level.getRandom();
        // Each try creates a new mob; a rejected one is discarded before the next try.
        for (int t = 0; t < TRIES; t++) {
            T mob = type.create(level, reason);
            if (mob == null) return null;
            // The spot is up to 2 blocks off the first mob horizontally at the same height.
            double x = first.getX() + (random.nextDouble() - 0.5) * 4;
            double y = first.getY();
            double z = first.getZ() + (random.nextDouble() - 0.5) * 4;
            mob.snapTo(x, y, z, random.nextFloat() * 360, 0);
            if (!level.noCollision(mob.getBoundingBox())
                    || !SpawnPlacements.checkSpawnRules(type, level, reason, mob.blockPosition(), random)
                    || !mob.checkSpawnRules(level, reason) || !mob.checkSpawnObstruction(level)
                    || (playerDistance > 0 && level.getNearestPlayer(x, y, z, playerDistance, false) != null)) {
                mob.discard();
                continue;
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), reason, null);
            // A mob the level refuses to add is not discarded here; the next try makes a new one.
            if (!level.tryAddFreshEntityWithPassengers(mob)) continue;
            // Plays the level event for the spawn effect at the new mob's position.
            level.levelEvent(2004, mob.blockPosition(), 0);
            return mob;
        }
        return null;
    }
}
