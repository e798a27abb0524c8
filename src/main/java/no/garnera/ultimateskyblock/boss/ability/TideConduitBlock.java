/*
 * A block that reports whether a fishing hook flagged as in the void is within the configured
 * radius, and scales bobber wait times through waitFactor. Placing it records it in BossState and
 * schedules a first tick. Each tick recomputes signal, stores the result in ACTIVE and notifies
 * MachineRedstone. lineChanged schedules a one-tick refresh for each loaded conduit near a bobber
 * position, and register wires it to entity unloads so conduits re-check when an in-void hook
 * leaves. waitFactor counts unpaused conduits near a bobber and hands that count to
 * ConduitRules.factor.
 */
package no.garnera.ultimateskyblock.boss.ability;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.VoidBobber;
import no.garnera.ultimateskyblock.world.SkyblockState;

public class TideConduitBlock extends Block implements MachineRedstone.Gauge {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public TideConduitBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    /** Light level: full while active, dark otherwise. */
    public static int light(BlockState state) {
        // Maps ACTIVE to a light level of 15 or 0.
        return state.getValue(ACTIVE) ? 15 : 0;
    }

    /** Refreshes nearby conduits whenever a hook in the void unloads. */
    public static void register() {
        // Uses the hook's position at unload. signal ignores removed hooks, so a refresh after
        // removal no longer counts that hook.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof FishingHook hook
                    && entity instanceof VoidBobber bobber
                    && bobber.ultimateskyblock$inVoid()) {
                lineChanged(level, hook.blockPosition());
            }
        });
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            BossState.get(server.getServer()).addConduit(new BossState.Spot(server.dimension().identifier().toString(), pos.immutable()));
            // The one-tick delay sets ACTIVE from the current hooks soon after placement.
            server.scheduleTick(pos, this, 1);
        }
    }

    /** Mirrors whether a void line is in range into ACTIVE and notifies redstone readers. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // tick never reschedules itself, so it runs only after onPlace or lineChanged.
        boolean active = signal(level, pos) > 0;
        if (active != state.getValue(ACTIVE)) {
            // The block is written only when ACTIVE changes, but redstone readers are notified on
            // every tick.
            level.setBlock(pos, state.setValue(ACTIVE, active), Block.UPDATE_ALL);
        }
        MachineRedstone.changed(level, pos);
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
        if (!(level instanceof ServerLevel server)) return 0;
        int radius = SkyblockConfig.get().tideConduitRadius;
        // The inflated box is a cheap cube query; each hook then passes the exact squared-distance
        // test in ConduitRules.inRange against radius.
        boolean live = !server.getEntitiesOfClass(FishingHook.class, new AABB(pos).inflate(radius),
                        hook -> !hook.isRemoved() && hook instanceof VoidBobber bobber
                                && bobber.ultimateskyblock$inVoid()
                                && ConduitRules.inRange(hook.blockPosition().distSqr(pos), radius))
                .isEmpty();
        return live ? 15 : 0;
    }

    /** The wait multiplier for a bobber at the given position. */
    public static double waitFactor(ServerLevel level, BlockPos bobber) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // 1.0 leaves the wait unchanged when the feature is off, outside a skyblock world, or no
        // conduits are registered.
        if (!cfg.bossesEnabled || cfg.tideConduitRadius <= 0 || !SkyblockState.isSkyblock(level.getServer())) return 1.0D;
        BossState state = BossState.get(level.getServer());
        if (state.conduits().isEmpty()) return 1.0D;
        try (Perf.Timer ignored = Perf.time("bosses.tick")) {
            // The count of qualifying conduits and the configured factor are combined by
            // ConduitRules.factor.
            return ConduitRules.factor(inRange(level, state, bobber, cfg.tideConduitRadius), cfg.tideConduitWaitFactor);
        }
    }

    /** Unpaused conduits in this dimension within radius of the bobber. Stale entries are pruned. */
    static int inRange(ServerLevel level, BossState state, BlockPos at, int radius) {
        String dimension = level.dimension().identifier().toString();
        int count = 0;
        for (BossState.Spot spot : state.conduits()) {
            if (!spot.dimension().equals(dimension) || !level.isLoaded(spot.pos())) continue;
            if (!level.getBlockState(spot.pos()).is(ModBlocks.TIDE_CONDUIT)) {
                state.removeConduit(spot);
                continue;
            }
            if (!ConduitRules.inRange(spot.pos().distSqr(at), radius)) continue;
            if (MachineRedstone.paused(level, spot.pos())) continue;
            count++;
        }
        return count;
    }

    /** A void line changed at this position: schedule a tick for every conduit in range. */
    public static void lineChanged(ServerLevel level, BlockPos bobber) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.bossesEnabled || !SkyblockState.isSkyblock(level.getServer())) return;
        BossState state = BossState.get(level.getServer());
        if (state.conduits().isEmpty()) return;

        String dimension = level.dimension().identifier().toString();
        for (BossState.Spot spot : state.conduits()) {
            if (!spot.dimension().equals(dimension) || !level.isLoaded(spot.pos())) continue;
            // Stale entries are skipped here but not pruned. Pause is not checked because tick
            // recomputes the state anyway.
            if (!level.getBlockState(spot.pos()).is(ModBlocks.TIDE_CONDUIT)) continue;
            if (!ConduitRules.inRange(spot.pos().distSqr(bobber), cfg.tideConduitRadius)) continue;
            level.scheduleTick(spot.pos(), ModBlocks.TIDE_CONDUIT, 1);
        }
    }
}
