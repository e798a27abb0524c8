package no.garnera.ultimateskyblock.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the spawn state's global and local category gates and its
 * counting step after a spawn.
 */
@Mixin(NaturalSpawner.SpawnState.class)
public interface SpawnStateInvoker {
    /**
     * The global gate checks a category's count across the level, and the local gate checks it for
     * one chunk.
     */
    @Invoker("canSpawnForCategoryGlobal")
    boolean ultimateskyblock$global(MobCategory category);

    @Invoker("canSpawnForCategoryLocal")
    boolean ultimateskyblock$local(MobCategory category, ChunkPos chunk);

    /**
     * Must be called after a manual spawn, or the spawn state's counts fall behind the mobs
     * actually present.
     */
    @Invoker("afterSpawn")
    void ultimateskyblock$counted(Mob mob, ChunkAccess chunk);
}
