package no.garnera.ultimateskyblock.ambition;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// Works out how STARTER_CHEST rule changes reshape the starter chest's contents. An "ice"
/// replacement only removes items when Tamsin sells ice; the added stacks apply either way.
public final class StarterChest {
    /// A stack to put in the chest: registry id plus count.
    public record Stack(String id, int count) {}

    /// Ids to clear out, and stacks to place after the clearing. A stack already present
    /// (and not removed) is not added again.
    public record Plan(Set<String> remove, List<Stack> add) {}

    /// Never removed by a "replace" rule.
    private static final Set<String> NEVER = Set.of("minecraft:lava_bucket", "minecraft:written_book");

    private StarterChest() {}

    /// "mash" means this mod's mash, other names without a namespace are vanilla; a count suffix
    /// follows the last colon when it is all digits ("minecraft:iron_ingot:3", "mash:2").
    static Stack parse(String text) {
        int colon = text.lastIndexOf(':');
        // colon > 0 keeps a bare ":3" from reading as a count; "iron_ingot" without a colon has
        // count 1.
        boolean counted = colon > 0 && text.substring(colon + 1).chars().allMatch(Character::isDigit);
        String name = counted ? text.substring(0, colon) : text;
        // A very long digit suffix overflows int and throws.
        int count = counted ? Integer.parseInt(text.substring(colon + 1)) : 1;
        // Only the bare name "mash" maps to the mod namespace; "mash:2" also does, since the count
        // is split off first.
        String id = name.contains(":") ? name : name.equals("mash") ? "ultimateskyblock:mash" : "minecraft:" + name;
        return new Stack(id, count);
    }

    public static Plan plan(List<String> present, List<AmbitionData.RuleChange> rules, boolean tamsinSellsIce) {
        Set<String> remove = new LinkedHashSet<>();
        List<Stack> add = new ArrayList<>();
        for (AmbitionData.RuleChange rule : rules) {
            if (!rule.effect().equals("STARTER_CHEST")) continue;
            String replace = rule.params().get("replace").getAsString();
            // For any other replace value the removal always runs.
            if (!replace.equals("ice") || tamsinSellsIce) {
                for (String id : present) {
                    // Matching is on the path's end, so replace "ice" also removes
                    // "minecraft:packed_ice" and any id ending in "ice".
                    if (id.substring(id.indexOf(':') + 1).endsWith(replace) && !NEVER.contains(id)) remove.add(id);
                }
            }
            for (JsonElement element : rule.params().getAsJsonArray("with")) {
                Stack stack = parse(element.getAsString());
                // Checked against removals made so far, so an item removed by this or an earlier
                // rule can be added back.
                boolean there = (present.contains(stack.id()) && !remove.contains(stack.id()))
                        || add.stream().anyMatch(s -> s.id().equals(stack.id()));
                if (!there) add.add(stack);
            }
        }
        return new Plan(remove, add);
    }
}
