// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: grows a sapling into a tree: a trunk of
// logs with a crown of leaves.
package net.minecraft.world.level.block.grower;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak", 4);
    public static final TreeGrower BIRCH = new TreeGrower("birch", 5);
    public static final TreeGrower SPRUCE = new TreeGrower("spruce", 6);
    public static final TreeGrower JUNGLE = new TreeGrower("jungle", 4);
    public static final TreeGrower ACACIA = new TreeGrower("acacia", 5);
    public static final TreeGrower CHERRY = new TreeGrower("cherry", 5);
    public static final TreeGrower DARK_OAK = new TreeGrower("dark_oak", 6);
    public static final TreeGrower MANGROVE = new TreeGrower("mangrove", 5);
    public static final TreeGrower AZALEA = new TreeGrower("azalea", 4);
    public static final TreeGrower PALE_OAK = new TreeGrower("pale_oak", 6);

    private final String name;
    private final int minimumHeight;

    public TreeGrower(String name, int minimumHeight) {
        this.name = name;
        this.minimumHeight = minimumHeight;
    }

    public java.util.OptionalInt getMinimumHeight(ServerLevel level) {
        // Returns the fixed height; Minecraft reads it from the kind's tree feature and can return
        // empty.
        return java.util.OptionalInt.of(minimumHeight);
    }

    /** Whether the trunk and crown have room above the sapling (air, replaceable blocks or leaves). */
    public boolean canGrow(ServerLevel level, BlockPos pos, BlockState state) {
        for (int y = 1; y <= minimumHeight + 1; y++) {
            BlockPos at = pos.above(y);
            BlockState there = level.getBlockState(at);
            if (level.isOutsideBuildHeight(at) || !there.canBeReplaced() && !(there.getBlock() instanceof LeavesBlock)) return false;
        }
        return true;
    }

    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) {
        if (!canGrow(level, pos, state)) return false;
        int height = minimumHeight + random.nextInt(3);
        // Every kind grows these oak blocks in one shape; Minecraft places each kind's own tree
        // feature, some as two-by-two trees.
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        for (int y = height - 2; y <= height + 1; y++) {
            int r = y > height ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = pos.offset(dx, y, dz);
                    if (level.getBlockState(at).canBeReplaced()) {
                        level.setBlock(at, leaves.setValue(LeavesBlock.DISTANCE, Math.max(1, Math.abs(dx) + Math.abs(dz))), Block.UPDATE_ALL);
                    }
                }
            }
        }
        for (int y = 0; y < height; y++) level.setBlock(pos.above(y), log, Block.UPDATE_ALL);
        return true;
    }

    @Override
    public String toString() {
        return "TreeGrower{" + name + "}";
    }
}
