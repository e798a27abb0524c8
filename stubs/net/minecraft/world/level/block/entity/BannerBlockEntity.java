// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BANNER, pos, state);
    }
}
