package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Plans how offered stacks are split across the bundles' slots, on copies of the counts,
 *  without touching any state. */
public final class DawnTakeRules {

    private DawnTakeRules() {}

    /** One offered stack and its size. */
    public record Stack(HallRules.Offered offered, int count) {}

    /** One credit: items taken from the stack at slotIndex into a bundle slot, and the units credited. */
    public record Take(String bundle, String slot, int slotIndex, int items, int units) {}

    /** As the full plan, with no personal bests. */
    public static List<Take> plan(List<Stack> stacks, List<HallData.Bundle> order,
                                  Map<String, Map<String, Integer>> counts,
                                  Map<String, Map<String, String>> claimed, long day) {
        return plan(stacks, order, counts, claimed, Map.of(), day);
    }

    /** Walks each stack through the day's bundle order, filling the first fitting slot
     *  until the stack is used up or nothing fits it. */
    public static List<Take> plan(List<Stack> stacks, List<HallData.Bundle> order,
                                  Map<String, Map<String, Integer>> counts,
                                  Map<String, Map<String, String>> claimed,
                                  Map<String, Integer> bests, long day) {
        // Works on copies of counts and claims so a plan can be built and discarded without
        // touching live state.
        Map<String, Map<String, Integer>> have = new HashMap<>();
        Map<String, Map<String, String>> used = new HashMap<>();
        for (HallData.Bundle bundle : order) {
            have.put(bundle.id(), new HashMap<>(counts.getOrDefault(bundle.id(), Map.of())));
            used.put(bundle.id(), new HashMap<>(claimed.getOrDefault(bundle.id(), Map.of())));
        }
        List<HallData.Bundle> tried = HallRules.order(order, day);

        List<Take> takes = new ArrayList<>();
        for (int index = 0; index < stacks.size(); index++) {
            HallRules.Offered offered = stacks.get(index).offered();
            int left = stacks.get(index).count();
            boolean fits = true;
            // Each pass credits one slot; the loop stops when the stack is used up or a full pass
            // over all bundles finds no slot.
            while (left > 0 && fits) {
                fits = false;
                for (HallData.Bundle bundle : tried) {
                    Map<String, Integer> bundleCounts = have.get(bundle.id());
                    // Checked against the running copy, so a bundle filled earlier in this plan is
                    // skipped for later stacks.
                    if (HallRules.bundleDone(bundle, bundleCounts, bests)) continue;
                    Optional<HallData.Slot> found = HallRules.slotFor(bundle, offered,
                            bundleCounts, used.get(bundle.id()), day);
                    if (found.isEmpty()) continue;
                    HallData.Slot slot = found.get();
                    int units = HallRules.units(slot, offered);
                    int now = bundleCounts.getOrDefault(slot.id(), 0);
                    // Ceiling division takes only the items needed to fill the slot: count 10, now
                    // 3, 4 units per item gives (10-3+3)/4 = 2 items.
                    int items = Math.min(left, (slot.count() - now + units - 1) / units);
                    // Credited can be below items times units when the last item overshoots the
                    // slot's count; take decides how much counts.
                    int credited = HallRules.take(now, slot.count(), items * units);
                    bundleCounts.put(slot.id(), now + credited);
                    // In distinct bundles the slot records which item filled it, so slotFor can
                    // reject that item for other slots that day.
                    if (bundle.distinct()) used.get(bundle.id()).put(slot.id(), offered.item());
                    takes.add(new Take(bundle.id(), slot.id(), index, items, credited));
                    left -= items;
                    fits = true;
                    break;
                }
            }
        }
        return takes;
    }
}
