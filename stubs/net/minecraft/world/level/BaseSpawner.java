// Stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: a mob spawner's countdown. With a player within its
// required range, it counts down its delay; at zero it tries to spawn its mob (spawnCount times) at random spots within
// spawnRange, unless maxNearbyEntities of that kind are already near, and draws a new delay. It is saved under the game's
// keys, its mob as SpawnData ({entity:{id:"minecraft:blaze"}}).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

public abstract class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    private EntityType<?> entityType;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        this.entityType = type;
    }

    public EntityType<?> getEntityType() {
        return entityType;
    }

    /** Reads the countdown, the settings and the mob from SpawnData; a key left out keeps its value. */
    public void load(Level level, BlockPos pos, net.minecraft.world.level.storage.ValueInput input) {
        spawnDelay = input.getIntOr("Delay", spawnDelay);
        minSpawnDelay = input.getIntOr("MinSpawnDelay", minSpawnDelay);
        maxSpawnDelay = input.getIntOr("MaxSpawnDelay", maxSpawnDelay);
        spawnCount = input.getIntOr("SpawnCount", spawnCount);
        maxNearbyEntities = input.getIntOr("MaxNearbyEntities", maxNearbyEntities);
        requiredPlayerRange = input.getIntOr("RequiredPlayerRange", requiredPlayerRange);
        spawnRange = input.getIntOr("SpawnRange", spawnRange);
        input.child("SpawnData").flatMap(data -> data.child("entity"))
                .flatMap(entity -> entity.read("id", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.byNameCodec()))
                .ifPresent(type -> setEntityId(type, level, null, pos));
    }

    public void save(net.minecraft.world.level.storage.ValueOutput output) {
        output.putInt("Delay", spawnDelay);
        output.putInt("MinSpawnDelay", minSpawnDelay);
        output.putInt("MaxSpawnDelay", maxSpawnDelay);
        output.putInt("SpawnCount", spawnCount);
        output.putInt("MaxNearbyEntities", maxNearbyEntities);
        output.putInt("RequiredPlayerRange", requiredPlayerRange);
        output.putInt("SpawnRange", spawnRange);
        if (entityType != null) output.child("SpawnData").child("entity")
                .store("id", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.byNameCodec(), entityType);
    }

    private boolean isNearPlayer(Level level, BlockPos pos) {
        return level.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, requiredPlayerRange);
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        if (entityType == null || !isNearPlayer(level, pos)) return;
        if (spawnDelay == -1) delay(level.getRandom());
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        RandomSource random = level.getRandom();
        boolean spawned = false;
        for (int i = 0; i < spawnCount; i++) {
            double x = pos.getX() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5;
            double y = pos.getY() + random.nextInt(3) - 1;
            double z = pos.getZ() + (random.nextDouble() - random.nextDouble()) * spawnRange + 0.5;
            // Counts entities of the same EntityType in the spawner's block grown by spawnRange;
            // Minecraft counts by the entity's exact class and leaves spectators out.
            int near = level.getEntities((Entity) null, new AABB(pos).inflate(spawnRange), e -> e.getType() == entityType).size();
            if (near >= maxNearbyEntities) {
                delay(random);
                return;
            }
            Entity entity = entityType.create(level, EntitySpawnReason.SPAWNER);
            if (entity == null) {
                delay(random);
                return;
            }
            entity.snapTo(x, y, z, random.nextFloat() * 360.0F, 0.0F);
            // Only the bounding box is checked here; Minecraft also applies the mob's spawn
            // placement and light rules and finalizes the spawn before adding it.
            if (!level.noCollision(entity.getBoundingBox())) continue;
            if (!level.tryAddFreshEntityWithPassengers(entity)) {
                delay(random);
                return;
            }
            spawned = true;
        }
        if (spawned) delay(random);
    }

    private void delay(RandomSource random) {
        // Only draws the next countdown; Minecraft also picks the next spawn entry from its
        // potentials and sends the client a block event.
        spawnDelay = maxSpawnDelay <= minSpawnDelay ? minSpawnDelay : minSpawnDelay + random.nextInt(maxSpawnDelay - minSpawnDelay);
    }
}
