// Stand-in for Minecraft's net.minecraft.world.level.portal.PortalForcer: a level's nether portals as travellers find
// them: the nearest portal block round where they come out (within 16 blocks in the Nether, 128 elsewhere), or, when none
// is near, a new portal there: a 4 by 5 obsidian frame on a small obsidian floor (3 by 2), its height clamped between 70
// and 9 below the top of the level's logical height. The game first looks for a spot on solid ground within 16 blocks;
// over the void there is none, so the stand-in builds at once.
package net.minecraft.world.level.portal;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PortalForcer {
    private final ServerLevel level;

    public PortalForcer(ServerLevel level) {
        this.level = level;
    }

    /** The portal block nearest the position (then the lowest), within 16 blocks going into the Nether, else 128. */
    public Optional<BlockPos> findClosestPortalPosition(BlockPos pos, boolean toNether) {
        return level.positionsOf(Blocks.NETHER_PORTAL, pos, toNether ? 16 : 128).stream()
                .min(Comparator.<BlockPos>comparingDouble(p -> p.distSqr(pos)).thenComparingInt(BlockPos::getY));
    }

    /** A new portal along the axis at the position; returns its lowest portal block on the frame's left. */
    public Optional<BlockPos> createPortal(BlockPos pos, Direction.Axis axis) {
        Direction along = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        Direction across = along.getClockWise();
        // Minecraft takes the dimension type's logical height; this assumes 128 in the Nether and
        // the full height elsewhere.
        int logicalTop = level.getMinY() + (level.dimension() == Level.NETHER ? 128 : level.getHeight()) - 1;
        int bottom = Math.max(level.getMinY() + 1, 70);
        int top = logicalTop - 9;
        if (top < bottom) return Optional.empty();
        BlockPos origin = new BlockPos(pos.getX() - along.getStepX(), Math.clamp(pos.getY(), bottom, top), pos.getZ() - along.getStepZ());
        // The floor, with room above it.
        for (int i = -1; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = -1; k < 3; k++) {
                    BlockPos at = origin.offset(j * along.getStepX() + i * across.getStepX(), k, j * along.getStepZ() + i * across.getStepZ());
                    level.setBlockAndUpdate(at, k < 0 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The frame.
        for (int x = -1; x < 3; x++) {
            for (int y = -1; y < 4; y++) {
                if (x == -1 || x == 2 || y == -1 || y == 3) {
                    level.setBlock(origin.offset(x * along.getStepX(), y, x * along.getStepZ()), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                level.setBlock(origin.offset(x * along.getStepX(), y, x * along.getStepZ()), portal, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return Optional.of(origin);
    }

    /**
     * Where the entity comes out of the portal the block belongs to: the middle of its bottom row, or the nearest place
     * beside it (across the portal, then higher) where the entity's box is clear of blocks.
     */
    public Vec3 arrival(BlockPos portalBlock, Entity entity) {
        BlockState state = level.getBlockState(portalBlock);
        Direction.Axis axis = state.hasProperty(NetherPortalBlock.AXIS) ? state.getValue(NetherPortalBlock.AXIS) : Direction.Axis.X;
        Direction along = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        BlockPos corner = portalBlock;
        while (level.getBlockState(corner.below()).is(Blocks.NETHER_PORTAL)) corner = corner.below();
        while (level.getBlockState(corner.relative(along.getOpposite())).is(Blocks.NETHER_PORTAL)) corner = corner.relative(along.getOpposite());
        int width = 1;
        while (width < PortalShape.MAX_WIDTH && level.getBlockState(corner.relative(along, width)).is(Blocks.NETHER_PORTAL)) width++;
        Vec3 middle = new Vec3(corner.getX() + 0.5 + along.getStepX() * (width / 2.0 - 0.5), corner.getY(),
                corner.getZ() + 0.5 + along.getStepZ() * (width / 2.0 - 0.5));
        Direction across = along.getClockWise();
        EntityDimensions size = entity.getDimensions(entity.getPose());
        for (int up = 0; up <= 4; up++) {
            for (int step = 0; step <= 8; step++) {
                int out = step % 2 == 0 ? step / 2 : -(step + 1) / 2;
                Vec3 at = middle.add(across.getStepX() * out, up, across.getStepZ() * out);
                if (level.noCollision(size.makeBoundingBox(at.x, at.y, at.z))) return at;
            }
        }
        return middle;
    }
}
