/*
 * Teleports a spawning Enderman to a standing spot beside the nearest registered cage, then pulses
 * the cage's comparator output. Placing a cage records its dimension and position in the shared
 * BossState cage list. spawned reads that list through nearest, which prunes entries whose block
 * is gone, and place then searches rings around the chosen cage for room. After a teleport the
 * cage's LIT flag is set, and a tick scheduled SIGNAL_TICKS later clears it. MachineRedstone is
 * notified on each change, so signal reads 15 while lit and 0 otherwise.
 */
package no.garnera.ultimateskyblock.boss.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public class PearlCageBlock extends Block implements MachineRedstone.Gauge {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Number of ticks a cage stays lit after a teleport before tick turns LIT back off.
     */
    public static final int SIGNAL_TICKS = 40;

    /**
     * Outermost ring searched by place, so a chosen spot is at most two blocks from the cage along
     * x or z.
     */
    private static final int REACH = 2;

    public PearlCageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Cages start unlit; only spawned sets LIT.
        this.registerDefaultState(this.stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The check skips the client and any state change of the cage itself, such as LIT
        // toggling, so the cage is registered once when first placed rather than on every pulse.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            // immutable() is used so the stored position cannot shift if the caller reuses a
            // mutable position.
            BossState.get(server.getServer()).addCage(new BossState.Spot(server.dimension().identifier().toString(), pos.immutable()));
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only the tick scheduled by spawned does work here: it switches a lit cage off and tells
        // redstone readers.
        if (state.getValue(LIT)) {
            level.setBlockAndUpdate(pos, state.setValue(LIT, false));
            MachineRedstone.changed(level, pos);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        return level.getBlockState(pos).getValue(LIT) ? 15 : 0;
    }

    /** Called when a mob spawns. Returns whether the mob was moved to a cage. */
    public static boolean spawned(ServerLevel level, Mob mob) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Every case other than an Enderman with bosses enabled and a positive cage radius returns
        // false, leaving the spawn untouched.
        if (!(mob instanceof Enderman) || !cfg.bossesEnabled || cfg.pearlCageRadius <= 0) return false;
        if (!SkyblockState.isSkyblock(level.getServer())) return false;
        BossState state = BossState.get(level.getServer());
        if (state.cages().isEmpty()) return false;

        try (Perf.Timer ignored = Perf.time("bosses.tick")) {
            BlockPos cage = nearest(level, state, mob.blockPosition(), cfg.pearlCageRadius);
            if (cage == null) return false;

            BlockPos spot = place(level, mob, cage);
            if (spot == null) return false;

            // Centres the mob on the block in x and z with its feet on the block's floor, keeping
            // its facing. Its navigation is stopped so it does not resume a path planned from the
            // old position.
            mob.snapTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, mob.getYRot(), mob.getXRot());
            mob.getNavigation().stop();

            // nearest only returns positions that currently hold a pearl cage, so this state has
            // LIT to set.
            BlockState at = level.getBlockState(cage);
            level.setBlockAndUpdate(cage, at.setValue(LIT, true));
            // The tick is keyed to the cage block and clears LIT after 40 ticks. A second teleport
            // in that window sets LIT again and schedules another tick.
            level.scheduleTick(cage, at.getBlock(), SIGNAL_TICKS);
            MachineRedstone.changed(level, cage);
            return true;
        }
    }

    /** The nearest loaded cage in range, skipping paused ones. Stale entries are pruned. */
    static @Nullable BlockPos nearest(ServerLevel level, BossState state, BlockPos spawn, int radius) {
        String dimension = level.dimension().identifier().toString();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BossState.Spot spot : state.cages()) {
            if (!spot.dimension().equals(dimension)) continue;
            BlockPos at = spot.pos();
            if (!level.isLoaded(at)) continue;
            if (!level.getBlockState(at).is(ModBlocks.PEARL_CAGE)) {
                state.removeCage(spot);
                continue;
            }
            double distance = at.distSqr(spawn);
            // The cast makes radius * radius a double product.
            if (distance > (double) radius * radius || distance >= bestDistance) continue;
            if (MachineRedstone.paused(level, at)) continue;
            best = at;
            bestDistance = distance;
        }
        return best;
    }

    /** A free, safe spot within two rings around the cage, or null. */
    static @Nullable BlockPos place(ServerLevel level, Mob mob, BlockPos cage) {
        // Tries ring 1 (8 columns), then ring 2 (16 columns), skipping inner columns on each pass.
        // For example, (1,1) fails the max test on ring 2 because it belongs to ring 1. In each
        // column it tries one block above cage level, then level, then below. The first spot wins
        // if the mob's bounding box for its current pose collides with nothing there, the block
        // holds no fluid, and the block beneath has a sturdy top face. The cage's own column is
        // never tried.
        EntityDimensions dimensions = mob.getDimensions(mob.getPose());
        for (int ring = 1; ring <= REACH; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos at = cage.offset(dx, dy, dz);
                        AABB body = dimensions.makeBoundingBox(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D);
                        if (!level.noCollision(mob, body)) continue;
                        if (!level.getFluidState(at).isEmpty()) continue;
                        BlockPos below = at.below();
                        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                        return at;
                    }
                }
            }
        }
        return null;
    }
}
