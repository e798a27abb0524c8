package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Pure rules for the offering hall: which slot an offered item counts
 *  for, and how much. Identifier strings in and out, so this never
 *  touches Minecraft types. The tags, components and trophy codes of
 *  the offered stack arrive flattened on {@link Offered}. */
public final class HallRules {

    /** Grades lowest to highest; "" is ungraded. */
    private static final List<String> GRADES = List.of("", "fine", "trophy", "mythic");

    /** An offered stack flattened for matching: its item identifier,
     *  tags, component ids, trophy kind and variant codes, and grade
     *  ("" / "fine" / "trophy" / "mythic"). */
    public record Offered(String item, Set<String> tags, Set<String> components,
                          String trophyKind, String trophyVariant, String grade) {
        /**
         * Set.copyOf makes the sets immutable and throws on a null set or a null element, so
         * callers must pass empty sets rather than null.
         */
        public Offered {
            tags = Set.copyOf(tags);
            components = Set.copyOf(components);
        }
    }

    /** The mob kinds each head item answers to in trophy slots. */
    public static final Map<String, Set<String>> HEAD_KINDS = Map.of(
            "minecraft:zombie_head", Set.of("minecraft:zombie", "minecraft:husk",
                    "minecraft:drowned", "minecraft:zombie_villager"),
            "minecraft:skeleton_skull", Set.of("minecraft:skeleton", "minecraft:stray",
                    "minecraft:bogged"),
            "minecraft:creeper_head", Set.of("minecraft:creeper"),
            "minecraft:piglin_head", Set.of("minecraft:piglin", "minecraft:piglin_brute"));

    /** Marker for an unknown moon day. */
    public static final long NO_DAY = Long.MIN_VALUE;

    private HallRules() {
    }

    /** Units of progress one offered item is for this slot, or 0 when
     *  it is not wanted at all. The exact item is looked up first, then
     *  the item's tags ("#" keyed); the slot's required components and
     *  grade floor must be met as well. */
    public static int units(HallData.Slot slot, Offered offered) {
        // Islet and event slots are never filled by offered items.
        if (slot.islet() != null || !slot.event().isEmpty()) {
            return 0;
        }
        // A trophy slot never reads items, components or grade; one matching trophy is always
        // exactly one unit.
        if (!slot.trophyKind().isEmpty() || !slot.trophyVariant().isEmpty()) {
            // Trophy slots match by kind, directly or through the
            // head-to-mob table, or by variant.
            boolean kind = !slot.trophyKind().isEmpty()
                    && (slot.trophyKind().equals(offered.trophyKind())
                    || HEAD_KINDS.getOrDefault(offered.item(), Set.of())
                    .contains(slot.trophyKind()));
            // An empty slot variant never matches, so an offered stack with an empty variant
            // cannot fill a kind-less slot by accident.
            boolean variant = !slot.trophyVariant().isEmpty()
                    && slot.trophyVariant().equals(offered.trophyVariant());
            return kind || variant ? 1 : 0;
        }
        // An exact item entry wins even when a tag would give more; tags are consulted only when
        // the item itself is absent or mapped to 0.
        int units = slot.items().getOrDefault(offered.item(), 0);
        if (units == 0) {
            for (String tag : offered.tags()) {
                // With several matching tags the largest value counts, so a stack tagged both "#a"
                // (2) and "#b" (5) gives 5 units.
                units = Math.max(units, slot.items().getOrDefault("#" + tag, 0));
            }
        }
        // Every component the slot requires must be present; an empty requirement set is always
        // met.
        if (units == 0 || !offered.components().containsAll(slot.has())) {
            return 0;
        }
        // An unknown grade string has index -1 and so fails any floor; an unknown floor has index
        // -1 and lets every grade through.
        if (!slot.gradeMin().isEmpty()
                && GRADES.indexOf(offered.grade()) < GRADES.indexOf(slot.gradeMin())) {
            return 0;
        }
        return units;
    }

    /** How many units a slot takes: at most the offered units, and
     *  never more than the slot is still missing. */
    public static int take(int have, int count, int units) {
        // Already full or overfilled slots give 0, never a negative take: have 5, count 4, units 3
        // gives 0; have 1, count 4, units 3 gives 3.
        return Math.max(0, Math.min(units, count - have));
    }

    /** The first unfilled slot of the bundle the offered item fits. A
     *  moon-phase bundle counts as open only on its day. */
    public static Optional<HallData.Slot> slotFor(HallData.Bundle bundle, Offered offered,
                                                  Map<String, Integer> counts,
                                                  Map<String, String> claimed) {
        // Passing no day means a moon-phase bundle is always closed through this overload.
        return slotFor(bundle, offered, counts, claimed, NO_DAY);
    }

    public static Optional<HallData.Slot> slotFor(HallData.Bundle bundle, Offered offered,
                                                  Map<String, Integer> counts,
                                                  Map<String, String> claimed, long moonDay) {
        // A negative moon phase marks a bundle with no phase; only bundles with a phase need the
        // day.
        if (bundle.moonPhase() >= 0
                && (moonDay == NO_DAY
                || !MoonPhaseRules.isDay(bundle.moonPhase(), moonDay))) {
            return Optional.empty();
        }
        // A distinct bundle takes each item only once.
        if (bundle.distinct() && claimed.containsValue(offered.item())) {
            return Optional.empty();
        }
        for (HallData.Slot slot : bundle.slots()) {
            // Slots are tried in bundle order; the first still-short slot that wants the item
            // wins, even if a later one would give more units.
            if (counts.getOrDefault(slot.id(), 0) < slot.count()
                    && units(slot, offered) > 0) {
                return Optional.of(slot);
            }
        }
        return Optional.empty();
    }

    /** Bundles whose moon phase falls on the given day come first; the
     *  rest follow in their original order. */
    public static List<HallData.Bundle> order(List<HallData.Bundle> bundles, long moonDay) {
        List<HallData.Bundle> out = new ArrayList<>();
        for (HallData.Bundle bundle : bundles) {
            // Without a known day no bundle is promoted and the list keeps its order.
            if (bundle.moonPhase() >= 0 && moonDay != NO_DAY
                    && MoonPhaseRules.isDay(bundle.moonPhase(), moonDay)) {
                out.add(bundle);
            }
        }
        for (HallData.Bundle bundle : bundles) {
            // Identity is by record equality, so two equal bundles in the input appear once in the
            // output.
            if (!out.contains(bundle)) {
                out.add(bundle);
            }
        }
        return out;
    }

    /** A done slot by whichever measure it runs on: its count, or for
     *  event slots the best score recorded for the event. */
    public static boolean slotDone(HallData.Slot slot, Map<String, Integer> counts,
                                   Map<String, Integer> bests) {
        if (!slot.event().isEmpty()) {
            // A missing best reads as 0, so an event slot with eventMin of 0 or less is done from
            // the start.
            return bests.getOrDefault(slot.event(), 0) >= slot.eventMin();
        }
        return counts.getOrDefault(slot.id(), 0) >= slot.count();
    }

    public static int slotsDone(HallData.Bundle bundle, Map<String, Integer> counts,
                                Map<String, Integer> bests) {
        int done = 0;
        for (HallData.Slot slot : bundle.slots()) {
            if (slotDone(slot, counts, bests)) {
                done++;
            }
        }
        return done;
    }

    public static boolean bundleDone(HallData.Bundle bundle, Map<String, Integer> counts,
                                     Map<String, Integer> bests) {
        // A bundle with need 0 or less is always done, even with no slots.
        return slotsDone(bundle, counts, bests) >= bundle.need();
    }

    /** A room is done once enough of its active bundles are done. */
    public static boolean roomDone(HallData.Room room, List<String> active,
                                   Set<String> doneBundles) {
        // A room with need 0 or less is never done. Duplicate ids in active are each counted.
        return room.need() > 0 && active.stream().filter(doneBundles::contains).count() >= room.need();
    }
}
