package no.garnera.ultimateskyblock.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Tide Bell's block entity: counts ticks for the recast and keeps the times of the last bite ring and the
 * last hand strike.
 */
public class TideBellBlockEntity extends BlockEntity {
    /**
     * Counts only while the entity ticks; it is not saved, so the count starts from zero after a
     * reload.
     */
    private int ticks;
    /** Game-time of the last bite ring, or {@link Long#MIN_VALUE}. */
    long rung = Long.MIN_VALUE;
    /** Game-time of the last hand strike, kept apart from {@link #rung} so a strike doesn't silence the next bite ring. */
    long handRung = Long.MIN_VALUE;

    public TideBellBlockEntity(BlockPos pos, BlockState state) {
        super(TideBell.TYPE, pos, state);
    }

    /** Server-side tick: recasts the bell every {@code TideBell.TEND_TICKS}. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TideBellBlockEntity bell) {
        // The pre-increment makes the first tend run on tick 20, not tick 0. Client levels are
        // skipped entirely.
        if (level instanceof ServerLevel server && ++bell.ticks % TideBell.TEND_TICKS == 0) {
            TideBell.tend(server, bell, state, bell.ticks);
        }
    }
}
