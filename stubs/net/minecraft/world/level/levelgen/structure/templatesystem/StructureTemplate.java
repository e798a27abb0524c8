// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: blocks (with
// block entity data) at positions relative to a corner, placed into a level with a rotation, mirror and processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

public class StructureTemplate {
    /** One block of a template: a position, a state and the block entity data (or null). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** Copies the non-ignored blocks of the box (corner and size) out of the level. */
    public void fillFromWorld(Level level, BlockPos corner, Vec3i size, boolean withEntities, List<Block> ignore) {
        blocks.clear();
        this.size = size;
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos at = corner.offset(x, y, z);
                    BlockState state = level.getBlockState(at);
                    if (ignore.contains(state.getBlock())) continue;
                    BlockEntity be = level.getBlockEntity(at);
                    blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state,
                            be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
                }
            }
        }
    }

    /** The template position moved by the settings' mirror and rotation round their pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** Where the zero corner goes so that the rotated, mirrored template still covers the box at the given corner. */
    public BlockPos getZeroPositionWithTransform(BlockPos corner, Mirror mirror, Rotation rotation) {
        return getZeroPositionWithTransform(corner, mirror, rotation, size.getX(), size.getZ());
    }

    public static BlockPos getZeroPositionWithTransform(BlockPos corner, Mirror mirror, Rotation rotation, int sizeX, int sizeZ) {
        int dx = sizeX - 1;
        int dz = sizeZ - 1;
        int mx = mirror == Mirror.FRONT_BACK ? dx : 0;
        int mz = mirror == Mirror.LEFT_RIGHT ? dz : 0;
        BlockPos p = corner;
        switch (rotation) {
            case COUNTERCLOCKWISE_90 -> p = p.offset(mz, 0, dx - mx);
            case CLOCKWISE_90 -> p = p.offset(dz - mz, 0, mx);
            case CLOCKWISE_180 -> p = p.offset(dx - mx, 0, dz - mz);
            case NONE -> p = p.offset(mx, 0, mz);
        }
        return p;
    }

    /** The template blocks of the given block, at their world positions for this placement. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(offset),
                        info.state(), info.nbt()));
            }
        }
        return out;
    }

    /**
     * Places every block (after the processors) at offset + its transformed position, with its block entity data.
     * Returns false when the template is empty.
     */
    public boolean placeInWorld(LevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(offset);
            StructureBlockInfo placed = new StructureBlockInfo(at, info.state().mirror(settings.getMirror())
                    .rotate(settings.getRotation()), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (placed == null) break;
                placed = processor.processBlock(level, offset, pivot, settings.getRotationPivot(), placed, settings);
            }
            if (placed == null || !(level instanceof Level world)) continue;
            world.setBlock(placed.pos(), placed.state(), flags);
            if (placed.nbt() != null) {
                BlockEntity be = world.getBlockEntity(placed.pos());
                if (be != null) {
                    be.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                            net.minecraft.util.ProblemReporter.DISCARDING, world.registryAccess(), placed.nbt()));
                }
            }
        }
        return true;
    }

    /** Neighbour shape updates along the edge of a placed shape; block shapes do not depend on neighbours here. */
    public static void updateShapeAtEdge(LevelAccessor level, int flags, DiscreteVoxelShape shape, int x, int y, int z) {
    }
}
