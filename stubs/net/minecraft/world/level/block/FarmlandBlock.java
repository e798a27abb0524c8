// Stand-in for Minecraft's net.minecraft.world.level.block.FarmlandBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FarmlandBlock extends Block {
    public static final int MAX_MOISTURE = 7;
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmlandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * An entity falling onto farmland tramples it back to dirt, at odds growing with the fall (a mob or player as big
     * as a chicken or more).
     */
    @Override
    public void fallOn(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity entity, double fallDistance) {
        // There is no mobGriefing check here; the game lets a mob that is not a player trample
        // farmland only when that rule is on.
        if (level instanceof net.minecraft.server.level.ServerLevel && level.getRandom().nextFloat() < fallDistance - 0.5
                && entity instanceof net.minecraft.world.entity.LivingEntity
                && entity.getBbWidth() * entity.getBbWidth() * entity.getBbHeight() > 0.512F) {
            turnToDirt(entity, state, level, pos);
        }
        super.fallOn(level, state, pos, entity, fallDistance);
    }

    public static void turnToDirt(net.minecraft.world.entity.Entity entity, BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos) {
        level.setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOISTURE);
    }
}
