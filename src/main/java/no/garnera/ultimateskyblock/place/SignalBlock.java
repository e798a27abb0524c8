package no.garnera.ultimateskyblock.place;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * A block that lights up on a signal and goes dark again on its scheduled
 * tick. The countdown lives in the scheduled tick, not in a field.
 */
public interface SignalBlock {

    /** One property, four brightness steps. */
    IntegerProperty SIGNAL = IntegerProperty.create("signal", 0, 3);

    /** Upper bound on how long a pulse may stay lit, in ticks. */
    int MAX_LIGHT_TICKS = 20 * 60;

    static int light(int step) {
        return switch (step) {
            case 1 -> 7;
            case 2 -> 11;
            case 3 -> 15;
            default -> 0;
        };
    }

    static int stepOf(Signals.Tier tier) {
        return switch (tier) {
            case MINOR -> 0;
            case NOTABLE -> 1;
            case MAJOR -> 2;
            case MILESTONE -> 3;
        };
    }

    /**
     * How long a pulse at {@code tier} may linger. Config-backed and bounded;
     * a missing entry lingers for none.
     */
    static int lightTicks(Signals.Tier tier) {
        int[] ticks = SkyblockConfig.get().signalLightTicks;
        int i = tier.ordinal();
        // A missing or short config array yields 0, which pulse still raises to a one-tick linger.
        if (ticks == null || i >= ticks.length) return 0;
        // Clamped to 0..1200 ticks, so a negative or huge config value cannot stall the fade.
        return Math.max(0, Math.min(MAX_LIGHT_TICKS, ticks[i]));
    }

    /**
     * Light the block to {@code tier}'s step and schedule the fade.
     *
     * @param viewerLight light level of the cue; caps the step the block reaches.
     */
    static void pulse(ServerLevel level, BlockPos pos, Signals.Tier tier, int viewerLight) {
        // The step is the lower of the tier's step and the viewer light's step: a MAJOR cue at
        // light 8 reaches only step 1.
        int step = Math.min(stepOf(tier), stepForLight(viewerLight));
        BlockState state = level.getBlockState(pos);
        if (step == 0 || !state.hasProperty(SIGNAL)) return;
        // Only raises the step; an equal or brighter state keeps its own scheduled fade.
        if (state.getValue(SIGNAL) >= step) return;  // never dim a brighter cue that is mid-fade

        // Flag 3 sends the change to clients and updates neighbours.
        level.setBlock(pos, state.setValue(SIGNAL, step), Block.UPDATE_ALL);
        // The linger is the scheduled tick's own delay.
        level.scheduleTick(pos, state.getBlock(), Math.max(1, lightTicks(tier)));
    }

    /** The scheduled tick: dark again. Idempotent, so a stale tick is harmless. */
    static void relax(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.hasProperty(SIGNAL) && state.getValue(SIGNAL) != 0) {
            level.setBlock(pos, state.setValue(SIGNAL, 0), Block.UPDATE_ALL);
        }
    }

    /**
     * Inverse of light: 15 and up gives 3, 11 gives 2, 7 gives 1, anything lower gives 0, which
     * pulse skips.
     */
    private static int stepForLight(int light) {
        if (light >= 15) return 3;
        if (light >= 11) return 2;
        if (light >= 7) return 1;
        return 0;
    }
}
