// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: one player's obtained criteria of an advancement.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> obtained = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    /** Obtains a criterion of the advancement; false when it has none of that name or it was obtained already. */
    public boolean grantProgress(String criterion) {
        return requirements.requirements().stream().anyMatch(group -> group.contains(criterion)) && obtained.add(criterion);
    }

    public boolean isDone() {
        return !requirements.requirements().isEmpty() && requirements.test(obtained::contains);
    }

    public boolean isObtained(String criterion) {
        return obtained.contains(criterion);
    }
}
