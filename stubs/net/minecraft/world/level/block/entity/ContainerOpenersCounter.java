// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ContainerOpenersCounter: counts who has a container
// open and tells the owner when the count changes.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a list of the entities with the container open; onOpen fires when the list leaves empty,
 * onClose when it becomes empty, and openerCountChanged follows each change in size.
 */
public abstract class ContainerOpenersCounter {
    private final List<LivingEntity> openers = new ArrayList<>();

    protected abstract void onOpen(Level level, BlockPos pos, BlockState state);

    protected abstract void onClose(Level level, BlockPos pos, BlockState state);

    protected abstract void openerCountChanged(Level level, BlockPos pos, BlockState state, int before, int now);

    public abstract boolean isOwnContainer(Player player);

    public void incrementOpeners(LivingEntity entity, Level level, BlockPos pos, BlockState state, double range) {
        int before = openers.size();
        openers.add(entity);
        if (before == 0) onOpen(level, pos, state);
        openerCountChanged(level, pos, state, before, openers.size());
    }

    public void decrementOpeners(LivingEntity entity, Level level, BlockPos pos, BlockState state) {
        int before = openers.size();
        if (!openers.remove(entity)) return;
        if (openers.isEmpty()) onClose(level, pos, state);
        openerCountChanged(level, pos, state, before, openers.size());
    }

    public List<ContainerUser> getEntitiesWithContainerOpen(Level level, BlockPos pos) {
        List<ContainerUser> out = new ArrayList<>();
        for (LivingEntity e : openers) {
            if (e instanceof ContainerUser user) out.add(user);
        }
        return out;
    }

    /** Drops openers that have gone or no longer have this container open. */
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
        int before = openers.size();
        openers.removeIf(e -> e.isRemoved() || e instanceof Player p && !isOwnContainer(p));
        if (openers.size() != before) {
            if (openers.isEmpty()) onClose(level, pos, state);
            openerCountChanged(level, pos, state, before, openers.size());
        }
    }

    public int getOpenerCount() {
        return openers.size();
    }
}
