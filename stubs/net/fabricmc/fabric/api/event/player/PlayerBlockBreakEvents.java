// Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents: before (first false cancels) and after a player breaks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /** Every listener must allow the break; the first false cancels it and stops the rest. */
    public static final Event<Before> BEFORE = EventFactory.create(listeners -> (level, player, pos, state, blockEntity) -> {
        for (Before l : listeners) {
            if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        }
        return true;
    });
    public static final Event<After> AFTER = EventFactory.create(listeners -> (level, player, pos, state, blockEntity) -> {
        for (After l : listeners) l.afterBlockBreak(level, player, pos, state, blockEntity);
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
