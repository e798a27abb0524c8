package no.garnera.ultimateskyblock.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Drowned Bell, the keepsake of the {@link Legend#BELL} legend: now and then, on a random
 * tick, it tolls low and muffled and lets out a few bubbles, as if still under water.
 */
public class DrownedBellBlock extends Block {

    /**
     * In pixels of a 16-pixel block: 10 by 10 and centred, with 3 pixels clear on each side, and
     * 14 high.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 14, 13);

    public DrownedBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * This only runs if the block's properties turn on random ticks.
     */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Quiet and pitched low, so the toll reads as heard through water.
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 0.4F, 0.5F);
        // Four bubbles come from just below the top centre, spread 0.2 across and 0.1 up, with no
        // speed of their own.
        level.sendParticles(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5,
                4, 0.2, 0.1, 0.2, 0.0);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
