package no.garnera.ultimateskyblock.skill;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Set while a block is being broken by a player, so code running during the break can read it
 * through {@link #current()}.
 */
public record Harvest(ServerPlayer player, BlockPos pos, BlockState state, boolean placed,
                      boolean canDrop, boolean present, boolean counts) {

    /**
     * One value per thread, so a break on one thread never sees another's harvest.
     */
    private static final ThreadLocal<@Nullable Harvest> CURRENT = new ThreadLocal<>();

    public static @Nullable Harvest current() {
        return CURRENT.get();
    }

    /**
     * Each begin must be followed by end, or later reads on this thread see a stale harvest.
     */
    static void begin(Harvest harvest) {
        CURRENT.set(harvest);
    }

    static void end() {
        CURRENT.remove();
    }
}
