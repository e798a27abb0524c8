package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.AzaleaBlock;
import net.minecraft.world.level.block.MangrovePropaguleBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.mixin.SaplingBlockAccessor;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.NaturalGrowth;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Perk: Grove Tender. Using a sapling or stump with an empty main hand starts a
 * tending session; while it lasts, pulses ripple out from the player and give the
 * saplings around them extra growth ticks. Saplings that cannot grow are marked with
 * grey dust and their blocker outlined. With the honed perk (Lamplight) dark saplings
 * get a growth chance of one in seven per tend. A tree grown from a tended sapling
 * credits its tender with a Grove Tender deed.
 */
public final class GroveTender {
    private static final int GREY = 0x9A9A9A;
    private static final int OUTLINE_TICKS = 60;
    private static final long REMEMBER_TICKS = 24_000;
    private static final int PULSE_TICKS = 20;

    private GroveTender() {}

    public static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only an empty main hand starts a session, leaving item use on saplings such as bone
            // meal untouched.
            if (hand != InteractionHand.MAIN_HAND || !player.getMainHandItem().isEmpty()) return InteractionResult.PASS;

            BlockState state = world.getBlockState(hit.getBlockPos());
            if (!state.is(BlockTags.SAPLINGS) && !Coppice.is(state)) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer sp) || !Perk.GROVE_TENDER.has(sp) || !Skills.earning(sp)) return InteractionResult.PASS;

            // a running session isn't restarted
            long now = world.getGameTime();
            // Sessions are keyed by game time of the clicked world; a stored end time still in the
            // future means one is running.
            if (SESSIONS.getOrDefault(sp.getUUID(), 0L) > now) {
                Overlay.send(sp, Component.translatable("notes.ultimateskyblock.msg.grove_active"));
                return InteractionResult.SUCCESS;
            }
            // A session lasts 600 ticks (30 seconds at 20 ticks per second).
            SESSIONS.put(sp.getUUID(), now + 600);
            // The whole area is tended immediately once, before the pulses take over.
            crouch(sp);
            Overlay.send(sp, Component.translatable("notes.ultimateskyblock.msg.grove_start"));
            return InteractionResult.SUCCESS;
        });

    }

    /**
     * Advances the pulses of every player with an active session, and periodically
     * forgets tendings older than {@link #REMEMBER_TICKS}.
     */
    static void tick(MinecraftServer server) {
        try (Perf.Timer t = Perf.time("grove.tick")) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Compared against the player's current level time, which may differ from the
                // level the session began in.
                boolean crouching = SESSIONS.getOrDefault(player.getUUID(), 0L) > player.level().getGameTime();
                if (!crouching || player instanceof FakePlayer || !player.isAlive()
                        || player.isSpectator() || player.isPassenger() || !Perk.GROVE_TENDER.has(player)) {
                    PULSES.remove(player.getUUID());
                    continue;
                }
                // open a new pulse from the player's position every PULSE_TICKS, replacing
                // any unfinished one, then advance it by one slice
                if (server.getTickCount() % PULSE_TICKS == 0) {
                    PULSES.put(player.getUUID(), new Pulse(player.level(), player.blockPosition(), reach(player), 0));
                }
                slice(player);
            }
            // Every 1200 ticks (one minute) stale tendings are pruned, measured against overworld
            // time.
            if (server.getTickCount() % 1200 == 0) {
                long now = server.overworld().getGameTime();
                TENDED.values().forEach(map -> map.values().removeIf(e -> now - e.at() > REMEMBER_TICKS));
            }
        }
    }

    /**
     * A player's pulse in progress: the origin, the reach fixed when it opened, and how
     * many z rows the scan has covered so far.
     */
    private record Pulse(ServerLevel level, BlockPos at, int reach, int next) {}
    private static final Map<UUID, Pulse> PULSES = new HashMap<>();

    /**
     * Advances one pulse by its share of rows, so the whole area is covered over
     * {@link #PULSE_TICKS} ticks.
     */
    private static void slice(ServerPlayer player) {
        Pulse pulse = PULSES.get(player.getUUID());
        if (pulse == null) return;
        // A pulse opened in another dimension is dropped when the player changes level.
        if (pulse.level() != player.level()) { PULSES.remove(player.getUUID()); return; }

        int rows = 2 * pulse.reach() + 1;
        // Ceiling division so all rows finish within PULSE_TICKS; for reach 8, rows 17 gives step
        // 1 and 17 ticks; for reach 12, rows 25 gives step 2 and 13 ticks.
        int step = (rows + PULSE_TICKS - 1) / PULSE_TICKS;         // rows this tick covers
        int to = Math.min(rows, pulse.next() + step);
        // rows are counted from -reach, so shift them into z offsets
        scan(player, pulse.at(), pulse.reach(),
                pulse.next() - pulse.reach(), to - 1 - pulse.reach());
        // A finished pulse is removed, so slice does nothing until the next pulse opens.
        if (to >= rows) PULSES.remove(player.getUUID());
        else PULSES.put(player.getUUID(), new Pulse(pulse.level(), pulse.at(), pulse.reach(), to));
    }

    /** How far the player's tending reaches. */
    private static int reach(ServerPlayer player) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return reach(Honed.has(player, Perk.GROVE_TENDER), cfg.lamplightRange, cfg.groveTenderRange);
    }

    /** Honed tenders reach the larger of the Lamplight and base ranges; others the base range. */
    static int reach(boolean honed, int lamplightRange, int baseRange) {
        return honed ? Math.max(lamplightRange, baseRange) : baseRange;
    }

    /**
     * Set while this class ticks a sapling itself, so the extra ticks from
     * {@link #passive} don't recurse.
     */
    private static boolean passiveTick;

    /**
     * Gives a sapling {@code groveTenderGrowthFactor - 1} extra random ticks when a
     * tender is within {@code groveTenderRange}, recording that tender's stake.
     */
    public static void passive(ServerLevel level, BlockPos pos, RandomSource random) {
        SkyblockConfig cfg = SkyblockConfig.get();
        int extra = cfg.groveTenderGrowthFactor - 1;
        // passiveTick guards against recursion, since randomTick below can call back into passive
        // for the same sapling.
        if (passiveTick || !cfg.perksEnabled || extra <= 0) return;

        ServerPlayer holder = holder(level, pos, cfg.groveTenderRange);
        if (holder == null) return;

        passiveTick = true;
        try {
            for (int i = 0; i < extra; i++) {
                BlockState state = level.getBlockState(pos);
                // The sapling may have grown into a tree on an earlier extra tick; stop once it is
                // gone.
                if (!state.is(BlockTags.SAPLINGS)) return;
                // The tending is recorded once before the first extra tick, so a tree grown by
                // these ticks still credits the holder.
                if (i == 0) {
                    String kind = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                    TENDED.computeIfAbsent(WoodState.dimension(level), d -> new HashMap<>())
                            .put(pos.asLong(), new Tending(holder.getUUID(), kind, level.getGameTime()));
                }
                state.randomTick(level, pos, random);
            }
        } finally {
            passiveTick = false;
        }
    }

    /** Nearest earning grove tender within range, or null. */
    private static @Nullable ServerPlayer holder(ServerLevel level, BlockPos pos, int range) {
        ServerPlayer best = null;
        // Starting at range squared makes players beyond the range never chosen; ties go to the
        // later player in the list.
        double bestDist = (double) range * range;
        for (ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (dist <= bestDist && !(player instanceof FakePlayer) && player.isAlive()
                    && !player.isSpectator() && Perk.GROVE_TENDER.has(player) && Skills.earning(player)) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    /** Forgets all pulses, sessions and tended saplings. */
    static void clear() {
        PULSES.clear(); SESSIONS.clear(); TENDED.clear();
    }

    /** Tends the whole area around the player at once. */
    public static void crouch(ServerPlayer player) {
        int reach = reach(player);
        scan(player, player.blockPosition(), reach, -reach, reach);
    }

    /**
     * Tends the saplings and stumps within {@code reach} on x, one below to two above on
     * y, and z offsets {@code zFrom..zTo} around {@code at}.
     */
    private static void scan(ServerPlayer player, BlockPos at, int reach, int zFrom, int zTo) {
        ServerLevel level = player.level();
        SkyblockConfig cfg = SkyblockConfig.get();
        boolean lamplight = Honed.has(player, Perk.GROVE_TENDER);
        long now = level.getGameTime();

        Map<Long, Tending> tended = TENDED.computeIfAbsent(WoodState.dimension(level), d -> new HashMap<>());

        for (BlockPos near : BlockPos.betweenClosed(
                at.offset(-reach, -1, zFrom), at.offset(reach, 2, zTo))) {
            BlockState state = level.getBlockState(near);
            boolean stump = Coppice.is(state);
            if (stump || state.is(BlockTags.SAPLINGS)) {
                BlockPos pos = near.immutable();
                // a stump is judged as the sapling it grows back into
                BlockState sapling = stump
                        ? state.getValue(StumpBlock.WOOD).sapling().defaultBlockState()
                        : state;
                // Only the mod's own stump block gets the headroom check; other coppice stumps are
                // treated as always able to grow.
                BlockPos inWay = stump && state.is(ModBlocks.STUMP)
                        ? room(level, pos, grower(sapling)) : null;
                if (stump ? inWay != null : !growable(level, pos, state, lamplight)) {
                    level.sendParticles(new DustParticleOptions(GREY, 1.0f),
                            pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 5, 0.25, 0.2, 0.25, 0);
                    BlockPos blocker = stump ? inWay : blocker(level, pos, state);
                    if (blocker != null) WoodcuttingPerks.outline(player, blocker, GREY, OUTLINE_TICKS);
                    continue;
                }

                // The signal fires for every growable sapling scanned, even one skipped below as
                // recently tended.
                Signals.emit(level, pos,
                        Signals.Tier.NOTABLE,
                        Signals.cue("grove.tend"));
                Tending last = tended.get(pos.asLong());
                // A sapling is tended at most once per groveTenderTicks, however many pulses pass
                // over it.
                if (last != null && now - last.at() < cfg.groveTenderTicks) continue;

                String kind = BuiltInRegistries.BLOCK.getKey(sapling.getBlock()).getPath();
                tended.put(pos.asLong(), new Tending(player.getUUID(), kind, now));
                // Lamplight: a dark sapling gets its own growth chance
                if (lamplight && !stump && state.getBlock() instanceof SaplingBlock block
                        && level.getMaxLocalRawBrightness(pos.above()) < 9) {
                    darkTick(level, pos, state, block);
                } else {
                    passiveTick = true; // keep passive() from adding its extra ticks to this one
                    try { state.randomTick(level, pos, level.getRandom()); }
                    finally { passiveTick = false; }
                }
            }
        }
    }

    /**
     * Lamplight: one chance in seven to advance a dark sapling's growth. Hanging
     * mangrove propagules are skipped.
     */
    private static void darkTick(ServerLevel level, BlockPos pos, BlockState state, SaplingBlock sapling) {
        // nextInt(7) is 0 with chance 1 in 7.
        if (level.getRandom().nextInt(7) != 0) return;
        if (state.hasProperty(MangrovePropaguleBlock.HANGING)
                && state.getValue(MangrovePropaguleBlock.HANGING)) return;
        // The enter and exit pair marks the growth as natural for its duration; the finally keeps
        // it balanced if advanceTree throws.
        NaturalGrowth.enter();
        try { sapling.advanceTree(level, pos, state, level.getRandom()); }
        finally { NaturalGrowth.exit(); }
    }

    /** Whether the sapling at {@code pos} was tended within {@code ticks}. */
    public static boolean tendedWithin(ServerLevel level, BlockPos pos, int ticks) {
        Map<Long, Tending> tended = TENDED.get(WoodState.dimension(level));
        Tending tending = tended == null ? null : tended.get(pos.asLong());
        return tending != null && level.getGameTime() - tending.at() <= ticks;
    }

    /**
     * A tree grew at {@code pos}: forgets the tendings in the surrounding 3x3 and
     * credits the first one found, if its tender is online and it is recent enough.
     */
    public static void grown(ServerLevel level, BlockPos pos) {
        Map<Long, Tending> tended = TENDED.get(WoodState.dimension(level));
        if (tended == null || tended.isEmpty()) return;

        Tending found = null;
        for (BlockPos near : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
            // Every tending in the 3x3 is removed, even after one is found, so neighbours of a
            // multi-sapling tree are not credited again later.
            Tending tending = tended.remove(near.asLong());
            found = found == null ? tending : found;
        }
        ServerPlayer tender = found == null ? null : level.getServer().getPlayerList().getPlayer(found.tender());
        // An offline tender or a tending older than REMEMBER_TICKS gives no credit; the tendings
        // are still forgotten.
        if (tender == null || level.getGameTime() - found.at() > REMEMBER_TICKS) return;

        Deeds.add(tender, Perk.GROVE_TENDER, 0, 1);
        Deeds.kind(tender, Perk.GROVE_TENDER, 1, found.kind());
    }

    /** Whether the sapling has light, a grower that can grow here, and room above. */
    static boolean growable(ServerLevel level, BlockPos pos, BlockState sapling) {
        return growable(level, pos, sapling, false);
    }

    /** As {@link #growable(ServerLevel, BlockPos, BlockState)}; {@code anyLight} skips the light check. */
    static boolean growable(ServerLevel level, BlockPos pos, BlockState sapling, boolean anyLight) {
        if (!anyLight && level.getMaxLocalRawBrightness(pos.above()) < 9) return false;
        TreeGrower grower = grower(sapling);
        if (grower != null && !grower.canGrow(level, pos, sapling)) return false;
        return room(level, pos, grower) == null;
    }

    /**
     * The block keeping the sapling from growing: the first obstruction in its
     * headroom, or, when dark, the first light-blocking block up to 24 above.
     */
    static @Nullable BlockPos blocker(ServerLevel level, BlockPos pos, BlockState sapling) {
        BlockPos room = room(level, pos, grower(sapling));
        // Darkness is only blamed when there is headroom; an obstruction in the headroom is
        // reported first.
        if (room == null && level.getMaxLocalRawBrightness(pos.above()) < 9) {
            for (int dy = 1; dy <= 24; dy++) {
                BlockPos above = pos.above(dy);
                BlockState state = level.getBlockState(above);
                // Returns null if nothing within 24 blocks blocks the sky, so no outline is drawn.
                if (!state.isAir() && !state.propagatesSkylightDown()) return above;
            }
            return null;
        }
        return room;
    }

    /**
     * The first block in the grower's minimum height (4 without one) above the sapling
     * that isn't air, leaves, replaceable by trees or a sapling; null if there is room.
     */
    static @Nullable BlockPos room(ServerLevel level, BlockPos pos, @Nullable TreeGrower grower) {
        // A grower with no minimum height also uses 4.
        int height = grower == null ? 4
                : grower.getMinimumHeight(level).orElse(4);
        for (int dy = 1; dy <= height; dy++) {
            BlockPos above = pos.above(dy);
            BlockState state = level.getBlockState(above);
            if (state.isAir() || state.is(BlockTags.LEAVES)) continue;
            if (state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(BlockTags.SAPLINGS)) continue;
            return above;
        }
        return null;
    }

    /** The tree grower of a sapling or azalea, or null. */
    static @Nullable TreeGrower grower(BlockState sapling) {
        if (sapling.getBlock() instanceof SaplingBlock block) return ((SaplingBlockAccessor) block).ultimateskyblock$treeGrower();
        if (sapling.getBlock() instanceof AzaleaBlock) {
            return TreeGrower.AZALEA;
        }
        return null;
    }

    /** Who tended a sapling, which kind it was, and when. */
    private record Tending(UUID tender, String kind, long at) {}
    private static final Map<UUID, Long> SESSIONS = new HashMap<>(); // when each one's grove-tending window closes
    private static final Map<String, Map<Long, Tending>> TENDED = new HashMap<>();
}
