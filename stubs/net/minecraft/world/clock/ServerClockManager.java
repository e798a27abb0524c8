// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: the rate and time of each clock.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<Holder<WorldClock>, ClockState> clocks = new HashMap<>();

    public ClockState getInstance(Holder<WorldClock> clock) {
        return clocks.getOrDefault(clock, new ClockState(0L, 1.0F));
    }

    public void setRate(Holder<WorldClock> clock, float rate) {
        clocks.put(clock, new ClockState(getInstance(clock).totalTicks(), rate));
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        clocks.put(clock, new ClockState(ticks, getInstance(clock).rate()));
    }

    /** Advances every clock by its rate. */
    public void tick() {
        clocks.replaceAll((clock, state) -> new ClockState(state.totalTicks() + Math.round(state.rate()), state.rate()));
    }
}
