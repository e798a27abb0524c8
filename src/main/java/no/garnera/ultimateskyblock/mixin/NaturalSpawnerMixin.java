package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;

import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.boss.ability.PearlCageBlock;
import no.garnera.ultimateskyblock.boss.ability.SoulBrazierBlock;
import no.garnera.ultimateskyblock.boss.encounter.BoneMarshal;
import no.garnera.ultimateskyblock.callback.Sites;
import no.garnera.ultimateskyblock.eater.EaterFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reports every natural spawn once the mob is in the level and the spawner has counted it.
 */
@Mixin(NaturalSpawner.class)
public class NaturalSpawnerMixin {

    /**
     * The original callback runs first, so the mob is already in the level and counted before any
     * listener here sees it.
     */
    @WrapOperation(method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/NaturalSpawner$SpawnPredicate;Lnet/minecraft/world/level/NaturalSpawner$AfterSpawnCallback;)V",
            at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/NaturalSpawner$AfterSpawnCallback;run(Lnet/minecraft/world/entity/Mob;Lnet/minecraft/world/level/chunk/ChunkAccess;)V"))
    private static void ultimateskyblock$spawned(NaturalSpawner.AfterSpawnCallback callback, Mob mob, ChunkAccess chunk,
                                                Operation<Void> original, @Local(argsOnly = true) ServerLevel level) {
        original.call(callback, mob, chunk);
        // The arena veto comes first; a refused mob is gone and nothing else hears of it.
        EaterFight.spawned(mob, EntitySpawnReason.NATURAL);
        // Only the arena veto is checked for removal. A mob removed by a later listener still
        // reaches the listeners after it.
        if (mob.isRemoved()) return;
        // Bosses rise before the elite and site judges see the mob, so a risen boss is never a
        // candidate.
        BoneMarshal.spawned(level, mob);
        // Bosses run in this order, and only SoulBrazierBlock is handed the chunk the spawner
        // used.
        PearlCageBlock.spawned(level, mob);
        SoulBrazierBlock.spawned(level, mob, chunk);
        // Elites and Sites receive the same NATURAL reason the arena veto got.
        Elites.spawned(mob, EntitySpawnReason.NATURAL);
        Sites.spawned(mob, EntitySpawnReason.NATURAL);
    }
}
