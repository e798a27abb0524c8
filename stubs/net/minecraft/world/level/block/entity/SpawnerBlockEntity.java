// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity: a monster spawner's block entity,
// with its BaseSpawner (saved as the game saves it, the mob it spawns under SpawnData); it ticks the spawner on the server.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    /**
     * This stub overrides nothing; Minecraft's spawner here also sends its spawn event and new
     * spawn data to clients.
     */
    private final BaseSpawner spawner = new BaseSpawner() {};

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SpawnerBlockEntity spawner) {
        spawner.spawner.serverTick((ServerLevel) level, pos);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }

    public void setEntityId(net.minecraft.world.entity.EntityType<?> type, net.minecraft.util.RandomSource random) {
        spawner.setEntityId(type, level, random, getBlockPos());
        setChanged();
    }

    public net.minecraft.world.entity.EntityType<?> getEntityType() {
        return spawner.getEntityType();
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        spawner.load(level, getBlockPos(), input);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        spawner.save(output);
    }
}
