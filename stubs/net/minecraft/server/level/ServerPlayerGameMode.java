// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's block breaking and using items,
// with Fabric's player events fired where Fabric API fires them.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Breaks the block as the player would: PlayerBlockBreakEvents.BEFORE may cancel it (false), then the
     * block's playerWillDestroy runs, the block is removed from the level (its removal effects run), and unless the
     * player is creative, the held tool mines it and the block's playerDestroy drops what a player with that tool may
     * harvest; AFTER fires.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Unlike Minecraft, this stub does not refuse a break that the held item forbids, a
        // game-master block for a player who may not use one, or one that adventure mode
        // restricts.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        if (!player.isCreative()) {
            ItemStack tool = player.getMainHandItem();
            ItemStack used = tool.copy();
            boolean harvests = player.hasCorrectToolForDrops(broken);
            tool.mineBlock(level, broken, pos, player);
            if (harvests) broken.getBlock().playerDestroy(level, player, pos, broken, blockEntity, used);
        }
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, broken, blockEntity);
        return true;
    }

    /**
     * Using the hand on a block: UseBlockCallback first (a non-PASS result is the answer), then the block's own use
     * (with the item, then empty-handed for the main hand) unless the player sneaks with something in hand, then the
     * item's use on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult event = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (event != InteractionResult.PASS) return event;
        if (player.isSpectator()) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            InteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        Item item = stack.getItem();
        InteractionResult result = item.useOn(new UseOnContext(player, hand, hit));
        // An item that acted on the block (a block placed, a torch set) counts as used.
        if (result instanceof InteractionResult.Success) player.awardStat(Stats.ITEM_USED.get(item));
        return result;
    }

    /** Using the held item in the air: UseItemCallback first (a non-PASS result is the answer), then the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult event = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (event != InteractionResult.PASS) return event;
        if (player.isSpectator() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        InteractionResult result = stack.getItem().use(level, player, hand);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null
                && success.heldItemTransformedTo() != stack) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        return result;
    }
}
