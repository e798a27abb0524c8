// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority; each tick it
// stops the running goals that can no longer continue, starts those that can be used, and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Wrapped> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(w -> {
            if (w.goal != goal) return false;
            if (w.running) w.goal.stop();
            return true;
        });
    }

    public void tick() {
        for (Wrapped w : List.copyOf(goals)) {
            if (w.running && !w.goal.canContinueToUse()) {
                w.running = false;
                w.goal.stop();
            }
        }
        // Every usable goal starts; Minecraft blocks goals whose control flags a higher-priority
        // running goal holds.
        for (Wrapped w : List.copyOf(goals)) {
            if (!w.running && w.goal.canUse()) {
                w.running = true;
                w.goal.start();
            }
        }
        for (Wrapped w : List.copyOf(goals)) {
            if (w.running) w.goal.tick();
        }
    }
}
