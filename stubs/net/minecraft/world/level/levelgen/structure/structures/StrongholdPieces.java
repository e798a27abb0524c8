// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces: stronghold pieces.
// Of their blocks only the portal room's ring of end portal frames is built (the player's way to the End).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StrongholdPieces {
    private StrongholdPieces() {}

    /** The stairs a stronghold starts from. */
    public static class StairsDown extends StructurePiece {
        public StairsDown(BoundingBox box) {
            super(StructurePieceType.STRONGHOLD_STAIRS_DOWN, box);
        }

        public StairsDown(net.minecraft.nbt.CompoundTag tag) {
            super(StructurePieceType.STRONGHOLD_STAIRS_DOWN, tag);
        }
    }

    /**
     * The room holding the end portal: twelve empty frames, three to a side of a 3x3 middle, 3 blocks above the room's
     * floor and 8 in from its entrance side, each facing the middle.
     */
    public static class PortalRoom extends StructurePiece {
        public PortalRoom(BoundingBox box) {
            super(StructurePieceType.STRONGHOLD_PORTAL_ROOM, box);
        }

        public PortalRoom(net.minecraft.nbt.CompoundTag tag) {
            super(StructurePieceType.STRONGHOLD_PORTAL_ROOM, tag);
        }

        /** Sets the frames that fall within the box (the chunk being decorated). */
        @Override
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                BoundingBox box, ChunkPos chunk, BlockPos pivot) {
            // Frames always stay empty; Minecraft's gives each an eye with chance one in ten and
            // opens the portal when all twelve have one.
            for (int i = 4; i <= 6; i++) {
                frame(level, box, i, 8, Direction.SOUTH);
                frame(level, box, i, 12, Direction.NORTH);
                frame(level, box, 3, i + 5, Direction.EAST);
                frame(level, box, 7, i + 5, Direction.WEST);
            }
        }

        private void frame(WorldGenLevel level, BoundingBox box, int x, int z, Direction facing) {
            BlockPos pos = new BlockPos(boundingBox.minX() + x, boundingBox.minY() + 3, boundingBox.minZ() + z);
            if (box.isInside(pos)) {
                level.setBlock(pos, Blocks.END_PORTAL_FRAME.defaultBlockState().setValue(EndPortalFrameBlock.FACING, facing),
                        Block.UPDATE_CLIENTS);
            }
        }
    }
}
