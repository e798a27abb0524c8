package no.garnera.ultimateskyblock.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Two-tap confirm latching on one choice: arm the gate, change choices, and tapping is a fresh count, so a stale confirm can never fire. Clock-agnostic (ticks or millis).
 */
public final class ConfirmGate {
    private record Armed(Object choice, long until) {}

    private final Map<UUID, Armed> armed = new HashMap<>();
    private final long windowTicks;

    public ConfirmGate(long windowTicks) {
        this.windowTicks = windowTicks;
    }

    public boolean armed(UUID player, Object choice, long now) {
        Armed a = armed.get(player);
        // The window is inclusive: a tap exactly at until still confirms.
        return a != null && Objects.equals(a.choice, choice) && a.until >= now;
    }

    /**
     * One tap: confirms if this choice is armed, otherwise arms a fresh window and returns false.
     */
    public boolean click(UUID player, Object choice, long now) {
        if (armed(player, choice, now)) {
            // Consumed on confirm, so a third tap starts over instead of firing again.
            armed.remove(player);
            return true;
        }
        // A tap on a different choice replaces the armed one, so the earlier choice can no longer
        // confirm.
        armed.put(player, new Armed(choice, now + windowTicks));
        return false;
    }

    public void arm(UUID player, Object choice, long now) {
        armed.put(player, new Armed(choice, now + windowTicks));
    }

    public void clear() {
        armed.clear();
    }
}
