// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SculkSensorBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SculkSensorBlockEntity extends BlockEntity {
    public SculkSensorBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SCULK_SENSOR, pos, state);
    }
}
