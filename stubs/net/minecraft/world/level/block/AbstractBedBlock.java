// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock: written from the mod's calls only.
package net.minecraft.world.level.block;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractBedBlock extends BaseEntityBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    public static final EnumProperty<net.minecraft.core.Direction> FACING = HorizontalDirectionalBlock.FACING;

    public AbstractBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        turnsFacing(FACING);
        registerDefaultState(stateDefinition.any().setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, OCCUPIED);
    }

    /** Whether sleeping works here and whether the bed is destroyed by trying (beds explode outside the overworld). */
    public record BedRule(boolean canSleep, boolean destroyOnUse) {}

    /**
     * Only the overworld key counts here; in the game, the dimension type's own settings decide
     * whether beds work.
     */
    public BedRule getBedRule(Level level, BlockPos pos) {
        boolean overworld = level.dimension() == Level.OVERWORLD;
        return new BedRule(overworld, !overworld);
    }

    /** The direction from this half of the bed to the other. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == BedPart.FOOT ? facing : facing.getOpposite();
    }

    /** A free place beside the bed where the entity fits, standing on something solid. */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, ServerLevel level, BlockPos pos, Direction facing, float yaw) {
        // The yaw is ignored, and only the four neighbours of pos are tried, level or one block
        // up; the game uses the yaw to pick a side.
        for (Direction d : new Direction[] {facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite(), facing}) {
            BlockPos at = pos.relative(d);
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos feet = at.above(dy);
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                    return Optional.of(Vec3.atBottomCenterOf(feet));
                }
            }
        }
        return Optional.empty();
    }
}
