// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: a bucket of water or lava, used on a block, pours a
// source of its fluid into that block (if it can be replaced) or the one in front of the face, and is left empty.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        BlockState there = level.getBlockState(clicked);
        BlockPos pos = there.canBeReplaced() && !there.is(content.getSource(false).createLegacyBlock().getBlock())
                ? clicked : clicked.relative(context.getClickedFace());
        BlockState target = level.getBlockState(pos);
        if (!target.isAir() && !target.canBeReplaced()) return InteractionResult.FAIL;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!target.isAir() && !(target.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) {
            level.destroyBlock(pos, true);
        }
        // Water is poured even in the Nether here, where Minecraft evaporates it; waterloggable
        // blocks are not filled.
        level.setBlock(pos, content.getSource(false).createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
        Player player = context.getPlayer();
        if (player != null && !player.hasInfiniteMaterials()) player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
