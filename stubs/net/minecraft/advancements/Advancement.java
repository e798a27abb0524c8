// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement's parent, display and criteria.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria) {
    /** The JSON of an advancement file: "parent", "display" and "criteria" (other fields are not read). */
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            DisplayInfo.CODEC.optionalFieldOf("display").forGetter(Advancement::display),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria))
            .apply(i, Advancement::new));
}
