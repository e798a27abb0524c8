/*
 * Wraps the spawner's call that adds a fresh entity with its passengers, and keeps vanilla's
 * result. When a blaze was actually added, it reports the blaze to EmberCauldronBlock with the
 * spawner's position, nearby-entity cap and spawn range.
 */
package no.garnera.ultimateskyblock.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.BaseSpawner;

import no.garnera.ultimateskyblock.boss.ability.EmberCauldronBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Tells the ember cauldron about each blaze a spawner adds to the world. */
@Mixin(BaseSpawner.class)
public abstract class BlazeSpawnerEmberMixin {
    /**
     * Vanilla's cap on nearby entities for this spawner, passed along unchanged.
     */
    @Shadow private int maxNearbyEntities;
    /**
     * How far from the spawner vanilla places spawns, passed along unchanged.
     */
    @Shadow private int spawnRange;

    @WrapOperation(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;tryAddFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean ultimateskyblock$ember(ServerLevel level, Entity entity, Operation<Boolean> original,
            @Local(argsOnly = true) BlockPos pos) {
        // The original add runs first, so an entity the level rejects (false) is never reported.
        boolean added = original.call(level, entity);
        if (added && entity instanceof Blaze blaze) {
            // pos is the spawner's own position, taken from serverTick's arguments.
            EmberCauldronBlock.spawned(level, pos, blaze, maxNearbyEntities, spawnRange);
        }
        // Returning the unchanged result leaves vanilla's spawn handling as it was.
        return added;
    }
}
