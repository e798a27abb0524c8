// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: one thing a mob may do; its GoalSelector asks
// canUse each tick, starts it, ticks it while canContinueToUse holds, then stops it.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    /**
     * Minecraft halves this, rounding up, unless the goal updates every tick.
     */
    protected int adjustedTickDelay(int ticks) {
        return ticks;
    }
}
