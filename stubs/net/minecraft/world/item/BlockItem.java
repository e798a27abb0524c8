// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockItem extends Item {
    private @Nullable Block block;
    private final @Nullable Identifier blockId;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        this.blockId = null;
    }

    /** A vanilla block item whose block is looked up by id in BuiltInRegistries.BLOCK when first needed. */
    BlockItem(Identifier blockId, Item.Properties properties) {
        super(properties);
        this.blockId = blockId;
    }

    public Block getBlock() {
        if (block == null && blockId != null) {
            block = BuiltInRegistries.BLOCK.getValue(blockId);
        }
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block's placement state at the clicked spot and uses up one item. */
    public InteractionResult place(BlockPlaceContext context) {
        Block b = getBlock();
        if (b == null || !context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!placeBlock(context, state)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // Unlike Minecraft, no placing sound plays here.
        b.setPlacedBy(level, pos, state, player, context.getItemInHand());
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /** Sets the block in the level; whether it was set. */
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }

    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        // Unlike Minecraft, the state is not checked for survival or for entities in the way.
        return getBlock().getStateForPlacement(context);
    }
}
