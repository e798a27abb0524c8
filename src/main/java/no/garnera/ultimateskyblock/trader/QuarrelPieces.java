/*
 * Places a 3x3x3 quarrel structure "quarrel/q<number>_<side>" near the hitching post and returns
 * where it landed, first clearing the previous piece. The old reference is returned unchanged when
 * the post's level, the post or the template is missing. PosRef.NONE is returned when no spot
 * fits, and by then the old piece has already been removed.
 */
package no.garnera.ultimateskyblock.trader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class QuarrelPieces {
    private QuarrelPieces() {
    }

    static VisitorsData.PosRef place(MinecraftServer server, int number, String side, String oldSide,
            VisitorsData.PosRef old) {
        TraderState state = TraderState.get(server);
        ServerLevel level = HitchingPost.level(server, state);
        if (level == null || state.post() == null) {
            return old;
        }
        StructureTemplate template = level.getStructureTemplateManager()
            .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "quarrel/q" + number + "_" + side))
            .orElse(null);
        if (template == null) {
            return old;
        }
        BlockPos post = state.post().pos();
        if (!old.none() && !oldSide.isEmpty()) {
            remove(level, number, oldSide, new BlockPos(old.x(), old.y(), old.z()));
        }
        // Tries rings 4 to 8 out from the post, each horizontal direction, and sideways shifts
        // from -2 to 2, and takes the first spot that fits. For example, ring 4, NORTH and slide
        // -2 puts the origin 4 blocks north and 2 blocks west of the post.
        for (int ring = 4; ring <= 8; ring++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int slide = -2; slide <= 2; slide++) {
                    BlockPos origin = post.relative(dir, ring).relative(dir.getClockWise(), slide);
                    if (fits(level, origin)) {
                        // The flag 3 is the same value as Block.UPDATE_ALL, which remove uses.
                        template.placeInWorld(
                            level,
                            origin,
                            origin,
                            new StructurePlaceSettings().setRotation(Rotation.NONE).setMirror(Mirror.NONE),
                            level.getRandom(),
                            3
                        );
                        return new VisitorsData.PosRef(level.dimension().identifier().toString(), origin.getX(),
                            origin.getY(), origin.getZ());
                    }
                }
            }
        }
        return VisitorsData.PosRef.NONE;
    }

    /**
     * Clears, within the 3x3x3 box at the old origin, only the blocks whose exact state matches
     * the template's block at that position. Blocks that players changed, and containers that
     * still hold items, are left in place.
     */
    private static void remove(ServerLevel level, int number, String side, BlockPos at) {
        StructureTemplate template = level.getStructureTemplateManager()
            .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "quarrel/q" + number + "_" + side))
            .orElse(null);
        if (template == null) {
            return;
        }
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(Rotation.NONE).setMirror(Mirror.NONE);
        for (BlockPos pos : BlockPos.betweenClosed(at, at.offset(2, 2, 2))) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && ours(template, settings, at, pos, state)
                && !(level.getBlockEntity(pos) instanceof Container container && !container.isEmpty())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static boolean ours(
        StructureTemplate template,
        StructurePlaceSettings settings,
        BlockPos at,
        BlockPos pos,
        BlockState state
    ) {
        // filterBlocks returns the template's blocks of this type already positioned relative to
        // the origin, so a match needs both the same position and the same full state.
        for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(at, settings, state.getBlock())) {
            if (info.pos().equals(pos) && info.state().equals(state)) {
                return true;
            }
        }
        return false;
    }

    // Needs a clear 3x3x3 space with at least six sturdy blocks beneath it
    private static boolean fits(ServerLevel level, BlockPos origin) {
        int sturdy = 0;
        for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++) {
                BlockPos below = origin.offset(dx, -1, dz);
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    sturdy++;
                }
                // Any non-air block inside the box rejects the spot at once, even if enough sturdy
                // blocks have already been counted.
                for (int dy = 0; dy < 3; dy++) {
                    if (!level.getBlockState(origin.offset(dx, dy, dz)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return sturdy >= 6;
    }
}
