// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    private net.minecraft.world.entity.EntityType<?> entityType;

    public void setEntityId(net.minecraft.world.entity.EntityType<?> type, net.minecraft.util.RandomSource random) {
        this.entityType = type;
        setChanged();
    }

    public net.minecraft.world.entity.EntityType<?> getEntityType() {
        return entityType;
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        entityType = input.read("SpawnEntity", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.byNameCodec()).orElse(null);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("SpawnEntity", net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.byNameCodec(), entityType);
    }
}
