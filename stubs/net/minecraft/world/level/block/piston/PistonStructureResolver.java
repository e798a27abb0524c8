// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: the blocks a piston moves.
// Extending: the line of pushable blocks in front of it up to the first free space (at most 12), blocks that break when
// pushed ending the line and breaking; retracting (sticky): the one block in front of the head. Immovable blocks (those
// with block entities, unbreakable ones, obsidian, those that refuse) stop the move.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    private static final int MAX_PUSH_DEPTH = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final Direction pushDirection;
    private final BlockPos startPos;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /**
     * Only this straight line moves in this stub; in Minecraft slime and honey blocks also drag
     * the blocks stuck to them.
     */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos at = startPos;
        while (true) {
            if (level.isOutsideBuildHeight(at)) return false;
            BlockState state = level.getBlockState(at);
            if (state.isAir() || state.canBeReplaced() && !extending) return true;
            if (!extending) {
                if (movable(state)) toPush.add(at);
                return true;
            }
            if (state.getPistonPushReaction() == PushReaction.DESTROY || state.canBeReplaced()) {
                toDestroy.add(at);
                return true;
            }
            if (!movable(state) || at.equals(pistonPos)) return false;
            toPush.add(at);
            if (toPush.size() > MAX_PUSH_DEPTH) return false;
            at = at.relative(pushDirection);
        }
    }

    private static boolean movable(BlockState state) {
        return !(state.getBlock() instanceof EntityBlock) && state.getDestroySpeed(null, null) >= 0.0F && !state.is(Blocks.OBSIDIAN)
                && state.getPistonPushReaction() != PushReaction.BLOCK && state.getPistonPushReaction() != PushReaction.IMMOVEABLE
                && !state.is(Blocks.PISTON_HEAD) && !(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock);
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
