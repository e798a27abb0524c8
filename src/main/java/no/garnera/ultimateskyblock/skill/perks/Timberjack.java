package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PlacedBlocks;
import no.garnera.ultimateskyblock.skill.Tended;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Timberjack: a shift-chop with an axe on an unplaced tree marks it as a
 * giant that needs {@code max(1, ceil(log2(size)))} chops. Each chop before
 * the last cracks the nearest block and shows the count in the action bar;
 * the last one fells the rest of the giant on the next tick. Players honed
 * in the perk also take the crown and replant a 2×2 trunk's footprint.
 */
public final class Timberjack {
    private static final int REACH = 16;
    private static final long FORGET_TICKS = 24000L;

    private Timberjack() {}

    enum Kind {
        TRUNK, FUNGUS, MUSHROOM, MANGROVE, CHORUS;

        static @Nullable Kind of(BlockState state) {
            if (state.is(Blocks.CRIMSON_STEM) || state.is(Blocks.WARPED_STEM)
                    || state.is(BlockTags.WART_BLOCKS) || state.is(Blocks.SHROOMLIGHT)) return FUNGUS;
            if (state.is(Blocks.MUSHROOM_STEM) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                    || state.is(Blocks.RED_MUSHROOM_BLOCK)) return MUSHROOM;
            if (state.is(Blocks.MANGROVE_LOG) || state.is(Blocks.MANGROVE_ROOTS)
                    || state.is(Blocks.MUDDY_MANGROVE_ROOTS)) return MANGROVE;
            if (state.is(Blocks.CHORUS_PLANT) || state.is(Blocks.CHORUS_FLOWER)) return CHORUS;
            return state.is(BlockTags.LOGS) ? TRUNK : null;
        }

        boolean member(BlockState state, Block first) {
            return switch (this) {
                // A trunk takes only its own log, plus any creaking heart in it.
                case TRUNK -> state.is(first) || state.is(Blocks.CREAKING_HEART);
                // Other kinds take every block of the same kind.
                default -> of(state) == this;
            };
        }
    }

    private static final class Giant {
        final int id;
        final String dimension;
        final Kind kind;
        final Block first;
        final Set<BlockPos> blocks;
        final Set<BlockPos> all;
        final int required;
        final Set<UUID> choppers = new HashSet<>();
        int chops;
        long touched;

        Giant(int id, String dimension, Kind kind, Block first, Set<BlockPos> blocks, int required) {
            this.id = id;
            this.dimension = dimension;
            this.kind = kind;
            this.first = first;
            this.blocks = blocks;
            this.all = new HashSet<>(blocks);
            this.required = required;
        }
    }

    private record Felling(ServerPlayer player, ServerLevel level, Giant giant, BlockPos chop) {}

    private static final Map<String, Map<BlockPos, Giant>> GIANTS = new HashMap<>();
    private static final List<Felling> FELLINGS = new ArrayList<>();
    private static int nextId;

    private static @Nullable BlockPos claimed;
    private static boolean felling;

    static boolean claims(BlockPos pos) {
        return felling || pos.equals(claimed);
    }
    /** Whether a felling is in progress. */
    static boolean felling() { return felling; }

    /** Handles an axe chop at pos; returns true when a giant took the break. */
    static boolean chop(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState broken) {
        // Blocks broken while a felling runs are passed by, so the felling's own breaks are not
        // counted as new chops.
        if (felling || player instanceof FakePlayer) return false;

        ItemStack held = player.getMainHandItem();
        if (!held.is(ItemTags.AXES)) return false;

        // Placed timber is not ours to harvest.
        if (PlacedBlocks.isPlaced(level, pos)) return false;

        Kind kind = Kind.of(broken);
        if (kind == null) return false;

        Map<BlockPos, Giant> index = GIANTS.computeIfAbsent(WoodState.dimension(level), k -> new HashMap<>());
        Giant giant = index.get(pos);
        if (giant == null) {
            // Only starting a new giant needs the shift-chop and the perk.
            if (!player.isShiftKeyDown() || !Perk.TIMBERJACK.has(player)) return false;
            // The search starts from the chopped block, so the result holds only its neighbours
            // and may leave out pos; pos is added to all below.
            Set<BlockPos> blocks = structure(level, pos, kind, broken.getBlock());
            // A trunk needs a 2×2 of its log.
            if (kind == Kind.TRUNK && !twoByTwo(level, pos, blocks, broken.getBlock())) return false;
            // Kept blocks don't count toward the size.
            int size = 1 + (int) blocks.stream().filter(p -> !kept(level, p, level.getBlockState(p))).count();
            // A giant of size 1 gives ceillog2 = 0, so max keeps at least one chop.
            int chops = Math.max(1, Mth.ceillog2(size));
            giant = new Giant(nextId++, WoodState.dimension(level), kind, broken.getBlock(), blocks, chops);
            // The chopped block belongs to the giant too.
            giant.all.add(pos.immutable());
            // Every found block points at the same giant, so a later chop on any of them counts
            // toward this one, whoever makes it.
            for (BlockPos p : blocks) index.put(p, giant);
        }

        // The chopped block leaves the index and the giant's remaining blocks, so the last chop
        // does not fell it a second time; it stays in all for the crown and the footprint.
        index.remove(pos);
        giant.blocks.remove(pos);
        giant.chops++;
        giant.choppers.add(player.getUUID());
        giant.touched = level.getGameTime();

        // Mark this block as ours for the rest of the tick.
        claimed = pos.immutable();
        // The last chop only queues the felling; the rest of the giant is broken on the next tick
        // by tick().
        if (giant.chops >= giant.required) {
            FELLINGS.add(new Felling(player, level, giant, pos.immutable()));
        } else {
            crack(level, pos, giant);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.timberjack_chop",
                    giant.chops, giant.required).withStyle(ChatFormatting.GOLD));
            level.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
        }
        return true;
    }

    static void tick(MinecraftServer server) {
        // The claim only covers the tick of the chop, so it is dropped before the queued fellings
        // run.
        claimed = null;
        // Fellings are copied and the list is cleared before any are run, so a felling queued
        // while this loop runs waits for the next tick instead of changing the list being walked.
        List<Felling> due = new ArrayList<>(FELLINGS);
        FELLINGS.clear();
        for (Felling f : due) fell(f);

        // Once a minute, giants untouched for a full day of game time (24000 ticks) are forgotten;
        // the overworld clock is used for every dimension.
        if (server.getTickCount() % 1200 == 0) {
            long now = server.overworld().getGameTime();
            for (var index : GIANTS.values()) index.values().removeIf(g -> now - g.touched > FORGET_TICKS);
        }
    }

    private static void fell(Felling due) {
        ServerPlayer player = due.player();
        ServerLevel level = due.level();
        Giant giant = due.giant();

        // The giant's remaining blocks leave the index before the player checks below, so a giant
        // whose chopper has left is still dropped.
        Map<BlockPos, Giant> index = GIANTS.getOrDefault(giant.dimension, Map.of());
        for (BlockPos p : giant.blocks) index.remove(p);
        // Progress -1 clears the crack overlay shown under this giant's breaker id.
        level.destroyBlockProgress(breaker(giant), due.chop(), -1);

        // A chopper who left or changed dimension gets no felling and no credit, but the giant is
        // still gone.
        if (player.isRemoved() || player.level() != level) return;

        // Fell from the top down.
        List<BlockPos> order = new ArrayList<>(giant.blocks);
        order.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        int felled = 0;
        // felling stays true for the whole loop so that the block breaks cause no new chops; the
        // finally block resets it even when a break throws.
        felling = true;
        WoodcuttingPerks.packing(player);
        try {
            for (BlockPos pos : order) {
                // Stop once the axe is gone or worn.
                ItemStack axe = player.getMainHandItem();
                // This check runs before each block, so an axe that breaks or wears out partway
                // through leaves the rest standing.
                if (!axe.is(ItemTags.AXES) || WoodcuttingPerks.worn(axe)) break;

                BlockState state = level.getBlockState(pos);
                // Skip blocks no longer part of the giant, kept ones and placed ones.
                boolean part = giant.kind.member(state, giant.first)
                        && !kept(level, pos, state)
                        && !PlacedBlocks.isPlaced(level, pos);
                // Only breaks that destroyBlock reports as done are counted.
                if (part && player.gameMode.destroyBlock(pos)) felled++;
            }
        } finally {
            felling = false;
            WoodcuttingPerks.packing(null);
        }

        level.playSound(null, due.chop(), SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.5f, 0.4f);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.timberjack_felled",
                felled + giant.chops).withStyle(ChatFormatting.GOLD));

        if (Honed.has(player, Perk.TIMBERJACK)) clearFell(player, level, giant);

        // Every online chopper gets credit for the felling.
        for (UUID id : giant.choppers) {
            ServerPlayer chopper = level.getServer().getPlayerList().getPlayer(id);
            if (chopper != null) {
                OathPathFeeds.felled(chopper, giant.kind.name(), giant.first);
                Deeds.add(chopper, Perk.TIMBERJACK, 0, 1);
                Deeds.kind(chopper, Perk.TIMBERJACK, 1, giant.dimension);
            }
        }
    }

    /**
     * Takes the crown, and for a trunk replants its 2×2 footprint with four
     * saplings taken from the player.
     */
    private static void clearFell(ServerPlayer player, ServerLevel level, Giant giant) {
        CrownFall.take(player, level, giant.all, null);
        // Only trunks are replanted.
        if (giant.kind != Kind.TRUNK) return;

        Block sapling = ReplantSource.saplingFor(giant.first);
        BlockPos corner = footprint(giant);
        if (sapling == null || corner == null) return;

        // All four spots must be empty and able to hold the sapling.
        BlockState spot = sapling.defaultBlockState();
        // Nothing is planted unless all four spots are air and can hold the sapling, so a partial
        // replant never happens.
        for (BlockPos p : List.of(corner, corner.east(), corner.south(), corner.south().east())) {
            if (!level.getBlockState(p).isAir() || !spot.canSurvive(level, p)) return;
        }
        // The four saplings are taken only after every spot has passed, and nothing is placed if
        // the player cannot give all four.
        if (!ReplantSource.take(player, corner, sapling.asItem(), 4)) return;

        level.setBlockAndUpdate(corner, spot);
        level.setBlockAndUpdate(corner.east(), spot);
        level.setBlockAndUpdate(corner.south(), spot);
        level.setBlockAndUpdate(corner.south().east(), spot);
        Tended.mark(level, corner, player.getUUID());
        Tended.mark(level, corner.east(), player.getUUID());
        Tended.mark(level, corner.south(), player.getUUID());
        Tended.mark(level, corner.south().east(), player.getUUID());

        level.playSound(null, corner, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 1f, 0.9f);
    }

    /**
     * A block on the giant's lowest layer whose east, south and south-east
     * neighbours are on that layer too, or null if there is none.
     */
    private static @Nullable BlockPos footprint(Giant giant) {
        // giant.all always holds the chopped block, so it is never empty and the MAX_VALUE
        // fallback is never reached.
        int lowest = giant.all.stream().mapToInt(Vec3i::getY).min().orElse(Integer.MAX_VALUE);
        Set<BlockPos> floor = new HashSet<>();
        for (BlockPos p : giant.all) if (p.getY() == lowest) floor.add(p);
        for (BlockPos p : floor) {
            if (floor.contains(p.east()) && floor.contains(p.south()) && floor.contains(p.south().east())) return p;
        }
        return null;
    }

    /**
     * Breadth-first search over all 26 neighbours for connected, unplaced
     * blocks of the giant's kind, up to the configured maximum.
     */
    private static Set<BlockPos> structure(ServerLevel level, BlockPos origin, Kind kind, Block first) {
        int max = SkyblockConfig.get().timberjackMax;
        Set<BlockPos> found = new LinkedHashSet<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);

        // The search stops once it has found max blocks, so the size and the chop count are
        // bounded by the config.
        while (!queue.isEmpty() && found.size() < max) {
            BlockPos at = queue.poll();
            for (BlockPos next : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                next = next.immutable();
                // Stay within REACH of the origin horizontally.
                if (Math.abs(next.getX() - origin.getX()) > REACH) continue;
                if (Math.abs(next.getZ() - origin.getZ()) > REACH) continue;
                // seen holds every position that was checked, matching or not, so no block is read
                // twice.
                if (!seen.add(next)) continue;
                // found.size() is checked again inside the neighbour loop, since a single block
                // can add up to 26 neighbours.
                if (kind.member(level.getBlockState(next), first) && !PlacedBlocks.isPlaced(level, next) && found.size() < max) {
                    found.add(next);
                    queue.add(next);
                }
            }
        }
        return found;
    }

    /** Whether the chopped block and the found logs include a 2×2 square. */
    private static boolean twoByTwo(ServerLevel level, BlockPos chop, Set<BlockPos> blocks, Block log) {
        Set<BlockPos> logs = new HashSet<>();
        logs.add(chop);
        // Only blocks of the chopped log count, so a creaking heart in the trunk does not complete
        // the square.
        for (BlockPos p : blocks) if (level.getBlockState(p).is(log)) logs.add(p);
        for (BlockPos p : logs) {
            if (logs.contains(p.east()) && logs.contains(p.south()) && logs.contains(p.east().south())) return true;
        }
        return false;
    }

    /** Creaking hearts, resin clumps and logs touching a resin clump stay standing. */
    static boolean kept(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(Blocks.CREAKING_HEART) || state.is(Blocks.RESIN_CLUMP)) return true;
        if (state.is(BlockTags.LOGS)) {
            // All six faces are checked, so resin on any side keeps the log standing.
            for (Direction d : Direction.values()) if (level.getBlockState(pos.relative(d)).is(Blocks.RESIN_CLUMP)) return true;
        }
        return false;
    }

    /** Shows cracks on the giant's block nearest the chop, scaled by progress. */
    private static void crack(ServerLevel level, BlockPos chop, Giant giant) {
        BlockPos near = giant.blocks.stream().min(Comparator.comparingDouble(p -> p.distSqr(chop))).orElse(null);
        // Cracks run from 0 to 9 in proportion to the chops made. For example 3 of 6 chops gives
        // stage 4.
        if (near != null) level.destroyBlockProgress(breaker(giant), near, Math.min(9, 9 * giant.chops / giant.required));
    }

    // A negative breaker id per giant.
    private static int breaker(Giant giant) {
        // Each giant gets its own negative id, so the crack overlays of different giants do not
        // replace each other.
        return -1000 - giant.id;
    }

    /** Chops still needed to fell the giant at pos, or 0 if there is none. */
    public static int chopsLeft(ServerLevel level, BlockPos pos) {
        Giant giant = GIANTS.getOrDefault(WoodState.dimension(level), Map.of()).get(pos);
        // The result is 0 for any position that is not an indexed block of a giant, including the
        // chopped ones.
        return giant == null ? 0 : giant.required - giant.chops;
    }

    /** Forgets all giants and pending fellings. */
    static void clear() {
        GIANTS.clear();
        FELLINGS.clear();
        claimed = null;
        felling = false;
    }
}
