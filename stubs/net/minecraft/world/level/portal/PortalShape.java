// Stand-in for Minecraft's net.minecraft.world.level.portal.PortalShape: a nether portal's frame: an upright rectangle of
// obsidian, along the x or the z axis, round an opening 2 to 21 wide and 3 to 21 high that is empty (air or portal; the
// corners may be anything). Lit, the opening fills with portal blocks.
package net.minecraft.world.level.portal;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class PortalShape {
    private static final int MIN_WIDTH = 2;
    public static final int MAX_WIDTH = 21;
    private static final int MIN_HEIGHT = 3;
    public static final int MAX_HEIGHT = 21;

    private final Direction.Axis axis;
    private final Direction rightDir;
    private final BlockPos bottomLeft;
    private final int width;
    private final int height;
    private final int numPortalBlocks;

    private PortalShape(Direction.Axis axis, BlockPos bottomLeft, int width, int height, int numPortalBlocks) {
        this.axis = axis;
        this.rightDir = axis == Direction.Axis.X ? Direction.WEST : Direction.SOUTH;
        this.bottomLeft = bottomLeft;
        this.width = width;
        this.height = height;
        this.numPortalBlocks = numPortalBlocks;
    }

    /** An empty, whole frame round the position (the preferred axis tried first), ready to be lit. */
    public static Optional<PortalShape> findEmptyPortalShape(LevelAccessor level, BlockPos pos, Direction.Axis preferredAxis) {
        for (Direction.Axis axis : preferredAxis == Direction.Axis.X
                ? new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z} : new Direction.Axis[] {Direction.Axis.Z, Direction.Axis.X}) {
            PortalShape shape = findAnyShape(level, pos, axis);
            if (shape.isValid() && shape.numPortalBlocks == 0) return Optional.of(shape);
        }
        return Optional.empty();
    }

    /** The frame along the axis round the position, as far as it goes (not valid when it is no whole frame). */
    public static PortalShape findAnyShape(BlockGetter level, BlockPos pos, Direction.Axis axis) {
        Direction rightDir = axis == Direction.Axis.X ? Direction.WEST : Direction.SOUTH;
        BlockPos bottomLeft = calculateBottomLeft(level, rightDir, pos);
        if (bottomLeft == null) return new PortalShape(axis, pos, 0, 0, 0);
        int width = calculateWidth(level, bottomLeft, rightDir);
        if (width == 0) return new PortalShape(axis, bottomLeft, 0, 0, 0);
        int[] portals = {0};
        int height = calculateHeight(level, bottomLeft, rightDir, width, portals);
        return new PortalShape(axis, bottomLeft, width, height, portals[0]);
    }

    /** The lowest, leftmost empty place of the opening: down to the frame's bottom, then left to its side. */
    private static BlockPos calculateBottomLeft(BlockGetter level, Direction rightDir, BlockPos pos) {
        int bottom = Math.max(level.getMinY(), pos.getY() - MAX_HEIGHT);
        while (pos.getY() > bottom && isEmpty(level.getBlockState(pos.below()))) pos = pos.below();
        if (!isEmpty(level.getBlockState(pos))) return null;
        Direction leftDir = rightDir.getOpposite();
        int left = getDistanceUntilEdgeAboveFrame(level, pos, leftDir) - 1;
        return left < 0 ? null : pos.relative(leftDir, left);
    }

    private static int calculateWidth(BlockGetter level, BlockPos bottomLeft, Direction rightDir) {
        int width = getDistanceUntilEdgeAboveFrame(level, bottomLeft, rightDir);
        return width >= MIN_WIDTH && width <= MAX_WIDTH ? width : 0;
    }

    /** How many empty places over frame blocks there are from the position before the frame's side (0 when there is none). */
    private static int getDistanceUntilEdgeAboveFrame(BlockGetter level, BlockPos pos, Direction dir) {
        for (int i = 0; i <= MAX_WIDTH; i++) {
            BlockPos at = pos.relative(dir, i);
            if (!isEmpty(level.getBlockState(at))) return isFrame(level.getBlockState(at)) ? i : 0;
            if (!isFrame(level.getBlockState(at.below()))) return 0;
        }
        return 0;
    }

    /** Rows up from the bottom while the row is empty between frame sides, up to a top row of frame (0 when none). */
    private static int calculateHeight(BlockGetter level, BlockPos bottomLeft, Direction rightDir, int width, int[] portals) {
        for (int h = 0; h <= MAX_HEIGHT; h++) {
            BlockPos row = bottomLeft.above(h);
            boolean top = true, open = true;
            for (int i = 0; i < width; i++) {
                BlockState state = level.getBlockState(row.relative(rightDir, i));
                top &= isFrame(state);
                open &= isEmpty(state);
            }
            if (top) return h >= MIN_HEIGHT && h <= MAX_HEIGHT ? h : 0;
            if (!open || !isFrame(level.getBlockState(row.relative(rightDir, -1)))
                    || !isFrame(level.getBlockState(row.relative(rightDir, width)))) {
                return 0;
            }
            for (int i = 0; i < width; i++) {
                if (level.getBlockState(row.relative(rightDir, i)).is(Blocks.NETHER_PORTAL)) portals[0]++;
            }
        }
        return 0;
    }

    private static boolean isEmpty(BlockState state) {
        // Fire counts as empty in the game, so a lit frame is still found; this stub treats fire
        // as filled.
        return state.isAir() || state.is(Blocks.NETHER_PORTAL);
    }

    private static boolean isFrame(BlockState state) {
        return state.is(Blocks.OBSIDIAN);
    }

    public boolean isValid() {
        return width >= MIN_WIDTH && width <= MAX_WIDTH && height >= MIN_HEIGHT && height <= MAX_HEIGHT;
    }

    /** Fills the opening with portal blocks along the frame's axis. */
    public void createPortalBlocks(LevelAccessor level) {
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int h = 0; h < height; h++) {
            for (int i = 0; i < width; i++) {
                level.setBlock(bottomLeft.above(h).relative(rightDir, i), portal, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }
}
