// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DecoratedPotBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class DecoratedPotBlockEntity extends BlockEntity {
    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DECORATED_POT, pos, state);
    }
}
