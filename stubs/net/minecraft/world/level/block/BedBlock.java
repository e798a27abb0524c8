// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlock extends AbstractBedBlock {
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** No block entity is kept for this block by the stand-in. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The game gives a BedBlockEntity here.
        return null;
    }
}
