// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: every 80 ticks the beacon counts
// the full pyramid layers of iron, gold, emerald, diamond or netherite blocks under it (0 to 4): its levels.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private int levels;

    public BeaconBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEACON, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        // Unlike the game, the levels are counted here with no beam traced, so a covered beacon
        // keeps them, and no effects reach players.
        if (level.getGameTime() % 80L == 0L) beacon.levels = updateBase(level, pos.getX(), pos.getY(), pos.getZ());
    }

    private static int updateBase(Level level, int x, int y, int z) {
        int layers = 0;
        for (int layer = 1; layer <= 4; layer++) {
            int by = y - layer;
            if (by < level.getMinY()) break;
            for (int bx = x - layer; bx <= x + layer; bx++) {
                for (int bz = z - layer; bz <= z + layer; bz++) {
                    if (!baseBlock(level.getBlockState(new BlockPos(bx, by, bz)))) return layers;
                }
            }
            layers = layer;
        }
        return layers;
    }

    private static boolean baseBlock(BlockState state) {
        return state.is(Blocks.IRON_BLOCK) || state.is(Blocks.GOLD_BLOCK) || state.is(Blocks.EMERALD_BLOCK)
                || state.is(Blocks.DIAMOND_BLOCK) || state.is(Blocks.NETHERITE_BLOCK);
    }
}
