package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.skill.perks.FarmingPerks;

import org.jspecify.annotations.Nullable;

/**
 * Harvest helpers: which crops are ripe, what a harvest takes and leaves behind — sugar cane and bamboo
 * as a column above the base, pumpkins and melons only next to their stem — and whether adjacent
 * containers have room for the drops.
 */
public final class Crops {

    /** A planned harvest: the position, the blocks taken, the block left at the position, and the drops. */
    public record Take(BlockPos pos, List<BlockPos> blocks, BlockState replant, List<ItemStack> drops) {
        /**
         * Never below 1: a harvest always counts its own position even when blocks is empty.
         */
        public int count() { return Math.max(1, blocks.size()); }
    }

    /** A container next to a block, with the face items enter through. */
    public record Bin(Container container, Direction face) {}

    private Crops() {}

    /** Whether the block is a crop that has not ripened yet. */
    public static boolean growing(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) return !crop.isMaxAge(state);
        // Nether wart ripens at age 3, cocoa at 2 and sweet berries at 3; these match the
        // thresholds in plan.
        if (block instanceof NetherWartBlock) return state.getValue(NetherWartBlock.AGE) < 3;
        if (block instanceof CocoaBlock) return state.getValue(CocoaBlock.AGE) < 2;
        return block instanceof SweetBerryBushBlock && state.getValue(SweetBerryBushBlock.AGE) < 3;
    }

    /** The crop one growth stage further along. */
    public static BlockState nextStage(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) return crop.getStateForAge(crop.getAge(state) + 1);
        if (block instanceof NetherWartBlock) return state.setValue(NetherWartBlock.AGE, state.getValue(NetherWartBlock.AGE) + 1);
        if (block instanceof CocoaBlock) return state.setValue(CocoaBlock.AGE, state.getValue(CocoaBlock.AGE) + 1);
        // Assumes the state already passed growing(); any other block reaching here has no sweet
        // berry AGE property.
        return state.setValue(SweetBerryBushBlock.AGE, state.getValue(SweetBerryBushBlock.AGE) + 1);
    }

    /** Plans the harvest of a ripe crop without changing the world, or null if there is nothing to take. */
    public static @Nullable Take plan(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity by, ItemStack tool) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) {
            // A ripe crop is replanted at age 0, paid for by one of its own seeds taken from the
            // drops.
            return crop.isMaxAge(state) ? replanted(level, pos, state, crop.getStateForAge(0), by, tool) : null;
        }
        if (block instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3
                ? replanted(level, pos, state, state.setValue(NetherWartBlock.AGE, 0), by, tool) : null;
        }
        if (block instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2
                ? replanted(level, pos, state, state.setValue(CocoaBlock.AGE, 0), by, tool) : null;
        }
        if (block instanceof SweetBerryBushBlock) {
            if (state.getValue(SweetBerryBushBlock.AGE) < 3) return null;
            // Like picking by hand: the berry loot, and the bush set back to age 1.
            List<ItemStack> berries = new ArrayList<>();
            Block.dropFromBlockInteractLootTable(level, BuiltInLootTables.HARVEST_SWEET_BERRY_BUSH, pos, state,
                null, tool, by, (l, stack) -> berries.add(stack));
            // The bush stays at the position at age 1, not removed.
            return new Take(pos, List.of(pos), state.setValue(SweetBerryBushBlock.AGE, 1), berries);
        }
        // Only pumpkins and melons grown from a stem are harvested; a loose placed one is left
        // alone.
        if ((state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)) && onStem(level, pos)) {
            return new Take(pos, List.of(pos), Blocks.AIR.defaultBlockState(), drops(level, pos, state, by, tool));
        }
        // Only the bottom block of a column plans a harvest; clicking a block higher up returns
        // null.
        if ((state.is(Blocks.SUGAR_CANE) || state.is(Blocks.BAMBOO)) && !level.getBlockState(pos.below()).is(state.getBlock())) {
            // From the base block: take the column above it, each block with its own loot; the base stays.
            List<BlockPos> tops = new ArrayList<>();
            List<ItemStack> drops = new ArrayList<>();
            for (BlockPos at = pos.above(); level.getBlockState(at).is(state.getBlock()); at = at.above()) {
                // addFirst puts the topmost block first, so commit clears the column from the top
                // down.
                tops.addFirst(at.immutable());
                drops.addAll(drops(level, at, level.getBlockState(at), by, tool));
            }
            return tops.isEmpty() ? null : new Take(pos, tops, state, drops);
        }
        return null;
    }

    /** Carries out a planned harvest: clears the taken blocks and sets what is left at the position. */
    public static void commit(ServerLevel level, Take take) {
        // The harvest position is never cleared here; it is set to replant below.
        for (BlockPos at : take.blocks()) if (!at.equals(take.pos())) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        FarmingPerks.unbless(level, take.pos());
        // Skips the set when the state is unchanged, avoiding a needless block update.
        if (level.getBlockState(take.pos()) != take.replant()) level.setBlock(take.pos(), take.replant(), Block.UPDATE_ALL);
        if (SkillSources.ripens(take.replant())) Tended.clear(level, take.pos());
    }

    /** Whether an attached stem next to the block points at it. */
    public static boolean onStem(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockState stem = level.getBlockState(pos.relative(side));
            if (stem.getBlock() instanceof AttachedStemBlock && stem.getValue(AttachedStemBlock.FACING) == side.getOpposite()) return true;
        }
        return false;
    }

    /** The containers touching a block, each with the face a hopper would push through. */
    public static List<Bin> bins(ServerLevel level, BlockPos pos) {
        List<Bin> out = new ArrayList<>();
        for (Direction side : Direction.values()) {
            Container container = HopperBlockEntity.getContainerAt(level, pos.relative(side));
            // The face is the side of the container facing the block, the side a hopper there
            // would push into.
            if (container != null) out.add(new Bin(container, side.getOpposite()));
        }
        return out;
    }

    /** Whether all the stacks would fit into the bin, checked on copies of its slots. */
    public static boolean fits(Bin bin, List<ItemStack> stacks) {
        Container container = bin.container();
        int size = container.getContainerSize();
        ItemStack[] slots = new ItemStack[size];
        // Stacks share the copied slots, so two drops that each fit alone but not together give
        // false.
        for (int i = 0; i < size; i++) slots[i] = container.getItem(i).copy();
        for (ItemStack stack : stacks) {
            ItemStack left = stack.copy();
            for (int i = 0; i < size && !left.isEmpty(); i++) {
                if (!accepts(bin, i, left)) continue;
                // The tighter of the container's and the item's stack limit applies.
                int limit = Math.min(container.getMaxStackSize(left), left.getMaxStackSize());
                if (slots[i].isEmpty()) {
                    int move = Math.min(limit, left.getCount());
                    slots[i] = left.copyWithCount(move);
                    left.shrink(move);
                } else if (ItemStack.isSameItemSameComponents(slots[i], left)) {
                    int move = Math.min(limit - slots[i].getCount(), left.getCount());
                    if (move > 0) {
                        slots[i].grow(move);
                        left.shrink(move);
                    }
                }
            }
            if (!left.isEmpty()) return false;
        }
        return true;
    }

    /** Puts the drops into the bin like a hopper; returns what did not fit. */
    public static List<ItemStack> put(Bin bin, List<ItemStack> stacks) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // A copy is passed so the caller's drops list is not consumed.
            ItemStack rest = HopperBlockEntity.addItem(null, bin.container(), stack.copy(), bin.face());
            if (!rest.isEmpty()) left.add(rest);
        }
        return left;
    }

    /** Whether the slot takes the stack, honouring a sided container's rules for the bin's face. */
    private static boolean accepts(Bin bin, int slot, ItemStack stack) {
        if (!bin.container().canPlaceItem(slot, stack)) return false;
        if (!(bin.container() instanceof WorldlyContainer sided)) return true;
        // A slot not opened on this face is refused even when canPlaceItem allows it.
        for (int open : sided.getSlotsForFace(bin.face())) {
            if (open == slot) return sided.canPlaceItemThroughFace(slot, stack, bin.face());
        }
        return false;
    }

    /** The block's regular drops for this breaker and tool, as a mutable list. */
    private static List<ItemStack> drops(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity by, ItemStack tool) {
        return new ArrayList<>(Block.getDrops(state, level, pos, level.getBlockEntity(pos), by, tool));
    }

    private static Take replanted(ServerLevel level, BlockPos pos, BlockState ripe, BlockState young, @Nullable Entity by, ItemStack tool) {
        List<ItemStack> drops = drops(level, pos, ripe, by, tool);
        // The crop block's item is its seed, e.g. wheat crop gives wheat seeds and carrots give a
        // carrot.
        Item seed = ripe.getBlock().asItem();
        Iterator<ItemStack> it = drops.iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next();
            if (stack.is(seed)) {
                // One seed is kept back as the replant; e.g. drops of 3 seeds leave 2 in the list.
                stack.shrink(1);
                if (stack.isEmpty()) it.remove();
                return new Take(pos, List.of(pos), young, drops);
            }
        }
        return new Take(pos, List.of(pos), Blocks.AIR.defaultBlockState(), drops); // no seed among the drops: nothing is replanted
    }
}
