// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }
}
