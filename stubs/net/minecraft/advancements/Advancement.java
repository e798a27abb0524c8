// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement's parent, display, criteria and requirements.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria,
        AdvancementRequirements requirements) {
    /**
     * The JSON of an advancement file: "parent", "display", "criteria" (each decoded by its trigger's codec) and
     * "requirements" (every criterion when absent); other fields are not read.
     */
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            DisplayInfo.CODEC.optionalFieldOf("display").forGetter(Advancement::display),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            AdvancementRequirements.CODEC.optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements())))
            .apply(i, (parent, display, criteria, requirements) -> new Advancement(parent, display, criteria,
                    requirements.orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())))));
}
