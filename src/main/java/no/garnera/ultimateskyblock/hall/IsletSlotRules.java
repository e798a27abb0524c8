package no.garnera.ultimateskyblock.hall;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure counting rules for islet slots: distinct visited islets in the slot's group (any group when
 * it is empty) at or above its ring, capped at the slot's count.
 */
public final class IsletSlotRules {
    /** One logged visit, enough for every rule the sums need. */
    public record Visit(String id, String group, int ring) {}

    private IsletSlotRules() {}

    /** Distinct visits that credit a slot asking group/ring, capped at its count. */
    public static int count(String group, int ring, int cap, List<Visit> visits) {
        Set<String> ids = new HashSet<>();
        for (Visit visit : visits) {
            if (!group.isEmpty() && !group.equals(visit.group())) {
                continue;
            }
            if (visit.ring() >= ring) {
                ids.add(visit.id());
            }
        }
        return Math.max(0, Math.min(ids.size(), cap));
    }

    public static int count(HallData.Slot slot, List<Visit> visits) {
        // A slot with no islet rule always counts 0.
        return slot.islet() == null ? 0
                : count(slot.islet().group(), slot.islet().ring(), slot.count(), visits);
    }
}
