// Stand-in for Minecraft's net.minecraft.advancements.AdvancementRequirements: groups of criterion names; an advancement
// is done when each group has one of its criteria.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

public record AdvancementRequirements(List<List<String>> requirements) {
    /** An advancement file's "requirements": [["a", "b"], ["c"]]. */
    public static final Codec<AdvancementRequirements> CODEC = Codec.STRING.listOf().listOf()
            .xmap(AdvancementRequirements::new, AdvancementRequirements::requirements);

    /** Every criterion needed (what an advancement without "requirements" asks). */
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        return new AdvancementRequirements(criteria.stream().map(List::of).toList());
    }

    /**
     * With no groups this gives true, unlike Minecraft's false.
     */
    public boolean test(Predicate<String> obtained) {
        return requirements.stream().allMatch(group -> group.stream().anyMatch(obtained));
    }
}
