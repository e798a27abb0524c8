// Stand-in for Minecraft's net.minecraft.world.item.EnderEyeItem: the eye of ender. Used on an empty end portal frame it
// fills it, and the eye that completes a ring of twelve filled frames (each facing the 3x3 middle) opens the end portal
// there; used in the air it is thrown toward the nearest stronghold (EyeOfEnder).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.Vec3;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Item.Properties properties) {
        super(properties);
    }

    /** An empty frame takes the eye; if that completes the ring, the middle becomes end portal. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.END_PORTAL_FRAME) || state.getValue(EndPortalFrameBlock.HAS_EYE)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Unlike Minecraft, entities are not pushed up, comparators are not updated and no sound
        // plays.
        level.setBlock(pos, state.setValue(EndPortalFrameBlock.HAS_EYE, true), Block.UPDATE_CLIENTS);
        context.getItemInHand().shrink(1);
        BlockPos middle = portalMiddle(level, pos, state.getValue(EndPortalFrameBlock.FACING));
        if (middle != null) {
            for (BlockPos at : BlockPos.betweenClosed(middle.offset(-1, 0, -1), middle.offset(1, 0, 1))) {
                // Unlike Minecraft, opening the portal plays no sound here.
                level.setBlock(at.immutable(), Blocks.END_PORTAL.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** The middle, when the twelve frames round it (three to a side) all hold an eye and face it; else null. */
    private static BlockPos middleOrNull(Level level, BlockPos middle) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int along = -1; along <= 1; along++) {
                BlockState frame = level.getBlockState(middle.relative(side, 2).relative(side.getClockWise(), along));
                if (!frame.is(Blocks.END_PORTAL_FRAME) || !frame.getValue(EndPortalFrameBlock.HAS_EYE)
                        || frame.getValue(EndPortalFrameBlock.FACING) != side.getOpposite()) return null;
            }
        }
        return middle;
    }

    /** The middle of the complete ring the frame (facing that way) borders, or null while the ring is not complete. */
    private static BlockPos portalMiddle(Level level, BlockPos frame, Direction facing) {
        for (int along = -1; along <= 1; along++) {
            BlockPos middle = middleOrNull(level, frame.relative(facing, 2).relative(facing.getClockWise(), along));
            if (middle != null) return middle;
        }
        return null;
    }

    /**
     * Thrown: the eye flies from the player toward the nearest stronghold (the structures the game's eye locates); with
     * none found the eye stays in the hand.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        var found = server.getChunkSource().getGenerator().findNearestMapStructure(server,
                net.minecraft.core.HolderSet.direct(server.registryAccess().getOrThrow(BuiltinStructures.STRONGHOLD)),
                player.blockPosition(), 100, false);
        if (found == null) return InteractionResult.CONSUME;
        EyeOfEnder eye = new EyeOfEnder(level, player.getX(), player.getY(0.5), player.getZ());
        eye.setItem(stack);
        eye.signalTo(Vec3.atLowerCornerOf(found.getFirst()));
        // Unlike Minecraft, the throw plays no sound, shows no particles and does not swing the
        // hand.
        level.addFreshEntity(eye);
        stack.consume(1, player);
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResult.SUCCESS_SERVER;
    }
}
