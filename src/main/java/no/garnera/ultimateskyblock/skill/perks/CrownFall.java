package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Tended;

import org.jspecify.annotations.Nullable;

/**
 * Finds the leaves of a tree's crown that a trunk holds up, i.e. the leaves that
 * would no longer be supported by any other log once the trunk is gone.
 */
public final class CrownFall {

    /** Leaf distance passed to {@link WoodRules#cutOff} as the holding range. */
    private static final int HOLD = 6;

    /** How far beyond the trunk's horizontal bounds the leaf walk may go. */
    private static final int REACH = 8;

    private CrownFall() {
    }

    /** The leaves that would come down with this trunk, counting the trunk's own logs as support. */
    static Set<BlockPos> fallen(ServerLevel level, Collection<BlockPos> trunk) {
        return cutOff(level, trunk, Set.of());
    }

    /** The leaves that depend on this trunk, with the trunk's own logs not counted as support. */
    static Set<BlockPos> own(ServerLevel level, Collection<BlockPos> trunk) {
        return cutOff(level, trunk, new HashSet<>(trunk));
    }

    private static Set<BlockPos> cutOff(ServerLevel level, Collection<BlockPos> trunk, Set<BlockPos> without) {
        // The cap is at least 1 even when the setting is zero or negative.
        int max = Math.max(1, SkyblockConfig.get().crownFallLeaves);
        Set<BlockPos> crown = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // The trunk's horizontal bounds; the walk stays within them stretched by REACH.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos log : trunk) {
            minX = Math.min(minX, log.getX());
            maxX = Math.max(maxX, log.getX());
            minZ = Math.min(minZ, log.getZ());
            maxZ = Math.max(maxZ, log.getZ());
            // Seeds are the natural leaves in the 3x3x3 cube around each log, diagonals included;
            // the walk after this uses face neighbours only.
            for (BlockPos near : BlockPos.betweenClosed(log.offset(-1, -1, -1), log.offset(1, 1, 1))) {
                // Reaching the cap while seeding leaves the queue short, and the flood fill below
                // then adds nothing.
                if (crown.size() < max
                        && WoodcuttingPerks.naturalLeaves(level.getBlockState(near))
                        && crown.add(near.immutable())) {
                    queue.add(near.immutable());
                }
            }
        }
        // Flood-fill the connected natural leaves, capped at max; which of them are
        // held is decided by WoodRules.
        while (!queue.isEmpty() && crown.size() < max) {
            BlockPos at = queue.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                // With a trunk spanning x 10 to 12, the walk keeps to x 2 through 20; the same
                // holds for z. Height is not bounded.
                if (next.getX() >= minX - REACH && next.getX() <= maxX + REACH
                        && next.getZ() >= minZ - REACH && next.getZ() <= maxZ + REACH
                        && crown.size() < max && !crown.contains(next)
                        && WoodcuttingPerks.naturalLeaves(level.getBlockState(next))) {
                    crown.add(next);
                    queue.add(next);
                }
            }
        }
        Set<Long> leaves = new HashSet<>();
        Set<Long> logs = new HashSet<>();
        Map<Long, Integer> outside = new HashMap<>();
        for (BlockPos leaf : crown) {
            leaves.add(pack(leaf));
        }
        for (BlockPos leaf : crown) {
            for (Direction direction : Direction.values()) {
                BlockPos next = leaf.relative(direction);
                if (crown.contains(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                // In own() the trunk's logs are listed in without, so leaves they alone support
                // count as cut off; fallen() keeps them as support.
                if (state.is(BlockTags.LOGS) && !without.contains(next)) {
                    logs.add(pack(next));
                } else if (state.hasProperty(LeavesBlock.DISTANCE)) {
                    outside.put(pack(next), state.getValue(LeavesBlock.DISTANCE));
                }
            }
        }
        Set<BlockPos> out = new HashSet<>();
        // The positions are packed into longs for WoodRules and unpacked by its own x, y and z
        // accessors.
        for (long leaf : WoodRules.cutOff(leaves, logs, outside, HOLD)) {
            out.add(new BlockPos(WoodRules.x(leaf), WoodRules.y(leaf), WoodRules.z(leaf)));
        }
        return out;
    }

    private static long pack(BlockPos pos) {
        return WoodRules.pack(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Breaks the fallen leaves, replants from their drops and gives the rest through {@link WoodcuttingPerks#give}. */
    static int take(ServerPlayer player, ServerLevel level, Collection<BlockPos> trunk, @Nullable Block log) {
        Set<BlockPos> crown = fallen(level, trunk);
        if (crown.isEmpty()) {
            return 0;
        }
        // Drops are computed from each leaf's state before the leaf is cleared.
        List<ItemStack> drops = new ArrayList<>();
        int shown = 0;
        for (BlockPos leaf : crown) {
            // The state is read before the block is set to air, since drops and particles need the
            // leaf's real state.
            BlockState state = level.getBlockState(leaf);
            drops.addAll(Block.getDrops(state, level, leaf, null));
            level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Particles are sent for only every fourth leaf (the 1st, 5th, 9th and so on) to limit
            // packets on large crowns.
            if (shown++ % 4 == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        leaf.getX() + 0.5, leaf.getY() + 0.5, leaf.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);
            }
        }
        // A sapling from the drops is planted on the trunk's spot before the rest is handed out.
        replantFirst(player, level, trunk, log, drops);
        for (ItemStack drop : drops) {
            if (!drop.isEmpty()) {
                WoodcuttingPerks.give(player, drop);
            }
        }
        // Sound plays at the trunk's highest position, or at the player when the trunk is empty.
        BlockPos centre = trunk.stream().max(Comparator.comparingInt(Vec3i::getY)).orElse(player.blockPosition());
        level.playSound(null, centre, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 1.2f, 0.7f);
        return crown.size();
    }

    /** Plants one sapling of the log's kind, taken from the drops, on the trunk's first free spot. */
    private static void replantFirst(ServerPlayer player, ServerLevel level, Collection<BlockPos> trunk,
                                     @Nullable Block log, List<ItemStack> drops) {
        Block sapling = log == null ? null : ReplantSource.saplingFor(log);
        if (sapling == null) {
            return;
        }
        BlockState planted = sapling.defaultBlockState();
        // Only the first empty spot where the sapling survives is tried.
        for (BlockPos spot : trunk) {
            // Spots that are not air or where the sapling cannot survive are skipped.
            if (!level.getBlockState(spot).isAir() || !planted.canSurvive(level, spot)) {
                continue;
            }
            for (ItemStack drop : drops) {
                // Uses a sapling from the drops rather than creating one.
                if (drop.is(sapling.asItem())) {
                    // Shrinking the drop in place removes the sapling from the list given to the
                    // player afterwards.
                    drop.shrink(1);
                    level.setBlockAndUpdate(spot, planted);
                    Tended.mark(level, spot, player.getUUID());
                    level.playSound(null, spot, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8f, 1.0f);
                    return;
                }
            }
            // Only the first usable spot is tried; with no sapling in the drops, nothing is
            // planted anywhere.
            return;
        }
    }
}
