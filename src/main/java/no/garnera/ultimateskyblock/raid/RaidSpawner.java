/*
 * Helpers for spawning one raid wave. spots finds standing places in a ring around an origin.
 * types expands wave counts into one entity type per mob. spawn creates each mob at a spot, keeps
 * it persistent and out of vanilla raids, and can make a raider a captain wearing the ominous
 * banner. The three methods share no state.
 */
package no.garnera.ultimateskyblock.raid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

/** Where a raid wave stands, and how its mobs and captains are spawned. */
final class RaidSpawner {
    private RaidSpawner() {
    }

    /** Random spots in a ring around the origin: two air blocks above a sturdy top face. */
    static List<BlockPos> spots(ServerLevel level, BlockPos origin, int count, int min, int max,
                                RandomSource random) {
        List<BlockPos> found = new ArrayList<>();
        // Allows up to 30 random tries per wanted spot, so the list can come back shorter than
        // count, or empty.
        for (int attempt = 0; attempt < count * 30 && found.size() < count; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Radius is drawn from min to max inclusive; when max is below min, the bound becomes
            // 1 and every radius is min.
            int radius = min + random.nextInt(Math.max(1, max - min + 1));
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // Scans the column top-down, from 8 above the origin to 8 below, and takes the first
            // free spot; an unloaded block ends the column.
            for (int y = origin.getY() + 8; y >= origin.getY() - 8; y--) {
                BlockPos spot = new BlockPos(x, y, z);
                if (!level.isLoaded(spot)) break;
                if (level.getBlockState(spot).isAir() && level.getBlockState(spot.above()).isAir()
                        && level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP)
                        && !found.contains(spot)) {
                    found.add(spot);
                    break;
                }
            }
        }
        return found;
    }

    static Mob spawn(ServerLevel level, EntityType<?> type, BlockPos spot, boolean captain) {
        // The cast assumes type makes a Mob; every type that types returns does.
        Mob mob = (Mob) type.create(level, EntitySpawnReason.EVENT);
        mob.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0f);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), EntitySpawnReason.EVENT, null);
        mob.setPersistenceRequired();
        if (mob instanceof Raider raider) {
            // Keep it out of vanilla raids.
            raider.setCanJoinRaid(false);
            if (captain) {
                // A captain is a patrol leader wearing the ominous banner.
                raider.setPatrolLeader(true);
                raider.setItemSlot(EquipmentSlot.HEAD,
                        Raid.getOminousBannerInstance(level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN)));
            }
        }
        level.addFreshEntityWithPassengers(mob);
        return mob;
    }

    static List<EntityType<?>> types(RaidWaves.Counts counts) {
        List<EntityType<?>> types = new ArrayList<>();
        // Types come in a fixed order, pillagers through witches; for example, counts of 2, 1, 0,
        // 1, 0 give pillager, pillager, vindicator, evoker.
        types.addAll(Collections.nCopies(counts.pillagers(), EntityTypes.PILLAGER));
        types.addAll(Collections.nCopies(counts.vindicators(), EntityTypes.VINDICATOR));
        types.addAll(Collections.nCopies(counts.ravagers(), EntityTypes.RAVAGER));
        types.addAll(Collections.nCopies(counts.evokers(), EntityTypes.EVOKER));
        types.addAll(Collections.nCopies(counts.witches(), EntityTypes.WITCH));
        return types;
    }
}
