package no.garnera.ultimateskyblock.credit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Damage ledger kept on a mob. Keyed by attacker so repeated hits update a single entry.
 */
public final class Hits {

    /** Damage recorded against one attacker. Attacker-keyed and immutable: re-hitting writes a fresh entry. */
    public record Hit(UUID player, long tick, float damage) {}

    /**
     * Insertion order is hit order: add removes and re-inserts the attacker, so the last entry is
     * always the most recent striker.
     */
    private final LinkedHashMap<UUID, Hit> byPlayer = new LinkedHashMap<>();

    /** Adds damage and refreshes the hit tick for an attacker. */
    public void add(final UUID player, final long tick, final float damage) {
        // Removing first is what moves a returning attacker to the end; a plain put would keep the
        // old position.
        final Hit before = byPlayer.remove(player);
        // Negative damage is clamped to zero, so a hit can refresh the tick but never lower the
        // running total.
        final float total = (before == null ? 0f : before.damage()) + Math.max(0f, damage);
        byPlayer.put(player, new Hit(player, tick, total));
    }

    /** The last attacker to strike, used for normal kill rewards. */
    public @Nullable UUID last() {
        final Map.Entry<UUID, Hit> last = byPlayer.lastEntry();
        return last == null ? null : last.getKey();
    }

    /** Every attacker that hit within the window, for shared credit. */
    public List<UUID> within(final long now, final int ticks) {
        final List<UUID> out = new ArrayList<>();
        for (final Hit hit : byPlayer.values()) {
            // Inclusive window: with now 1000 and ticks 100, a hit at tick 900 counts and one at
            // 899 does not.
            if (now - hit.tick() <= ticks) out.add(hit.player());
        }
        return out;
    }

    /** All ledger entries, for inspection. */
    public List<Hit> all() {
        return List.copyOf(byPlayer.values());
    }
}
