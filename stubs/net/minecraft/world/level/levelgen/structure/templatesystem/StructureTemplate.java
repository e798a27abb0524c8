// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: blocks (with
// block entity data) and entities at positions relative to a corner, placed into a level with a rotation, mirror and
// processors. Read from the game's structure file form (load).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

public class StructureTemplate {
    /** One block of a template: a position, a state and the block entity data (or null). */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    /** One entity of a template: its exact position, its block and its saved data (with its "id"). */
    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {}

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /**
     * Reads a structure file: "size" [x, y, z], "palette" (or the first of "palettes") of states (Name, Properties),
     * "blocks" [{pos, state (a palette index), nbt}] and "entities" [{pos, blockPos, nbt}].
     */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        // Only the first palette is kept; Minecraft's picks one at random per placement.
        ListTag palette = tag.contains("palettes") ? tag.getListOrEmpty("palettes").getListOrEmpty(0) : tag.getListOrEmpty("palette");
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(NbtUtils.readBlockState(blockGetter, palette.getCompoundOrEmpty(i)));
        ListTag blockList = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    states.get(block.getIntOr("state", 0)), block.getCompound("nbt").orElse(null)));
        }
        ListTag entityList = tag.getListOrEmpty("entities");
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag entity = entityList.getCompoundOrEmpty(i);
            ListTag pos = entity.getListOrEmpty("pos");
            ListTag blockPos = entity.getListOrEmpty("blockPos");
            entities.add(new StructureEntityInfo(new Vec3(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0)),
                    new BlockPos(blockPos.getIntOr(0, 0), blockPos.getIntOr(1, 0), blockPos.getIntOr(2, 0)),
                    entity.getCompoundOrEmpty("nbt")));
        }
    }

    public Vec3i getSize() {
        return size;
    }

    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** Copies the non-ignored blocks of the box (corner and size) out of the level. */
    public void fillFromWorld(Level level, BlockPos corner, Vec3i size, boolean withEntities, List<Block> ignore) {
        // Entities are never copied, whatever withEntities says, and old ones stay; Minecraft's
        // replaces them when asked.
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

    /** A point of the template moved as the block holding it is (see transform). */
    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x;
        double z = pos.z;
        switch (mirror) {
            case LEFT_RIGHT -> z = 1.0 - z;
            case FRONT_BACK -> x = 1.0 - x;
            default -> { }
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, pos.y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, pos.y, pz + pz + 1 - z);
            default -> new Vec3(x, pos.y, z);
        };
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
     * Places every block (after the processors) at offset + its transformed position, with its block entity data, then
     * (unless the settings ignore them) its entities. Returns false when the template has no blocks.
     */
    public boolean placeInWorld(LevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            // The settings' bounding box is not checked; Minecraft's skips blocks and entities
            // outside it.
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(offset);
            StructureBlockInfo placed = new StructureBlockInfo(at, info.state().mirror(settings.getMirror())
                    .rotate(settings.getRotation()), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (placed == null) break;
                placed = processor.processBlock(level, offset, pivot, settings.getRotationPivot(), placed, settings);
            }
            // A level other than a Level, such as a world generation region, gets nothing here;
            // Minecraft's places into any server level accessor.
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
        if (!settings.isIgnoreEntities() && level instanceof Level world) {
            for (StructureEntityInfo info : entities) {
                Vec3 at = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot())
                        .add(offset.getX(), offset.getY(), offset.getZ());
                // The saved UUID is kept; Minecraft's removes it so each placed copy gets a new
                // one.
                net.minecraft.world.entity.EntityType.create(net.minecraft.world.level.storage.TagValueInput.create(
                        net.minecraft.util.ProblemReporter.DISCARDING, world.registryAccess(), info.nbt()), world,
                        net.minecraft.world.entity.EntitySpawnReason.STRUCTURE).ifPresent(entity -> {
                    // Only the position moves; Minecraft's also turns the entity by the mirror and
                    // rotation.
                    entity.setPos(at.x, at.y, at.z);
                    world.addFreshEntity(entity);
                });
            }
        }
        return true;
    }

    /** Neighbour shape updates along the edge of a placed shape; block shapes do not depend on neighbours here. */
    public static void updateShapeAtEdge(LevelAccessor level, int flags, DiscreteVoxelShape shape, int x, int y, int z) {
    }
}
