// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: bone meal; used on a block that bone meal grows (a
// crop, sapling, propagule, ...) that can grow, it is spent and, on the block's odds, the block grows (a stage).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Unlike Minecraft, bone meal used on water's edge grows no seagrass or coral here.
        if (!growCrop(context.getItemInHand(), level, pos)) return InteractionResult.PASS;
        if (!level.isClientSide()) level.levelEvent(1505, pos, 15);
        return InteractionResult.SUCCESS;
    }

    /** Grows the block at pos if bone meal can: one item is spent on the server whether or not the growth takes. */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock growable)
                || !growable.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION)) return false;
        if (level instanceof ServerLevel server) {
            if (growable.isBonemealSuccess(level, level.getRandom(), pos, state, BonemealSource.INTERACTION)) {
                growable.performBonemeal(server, level.getRandom(), pos, state, BonemealSource.INTERACTION);
            }
            stack.shrink(1);
        }
        return true;
    }
}
