// Stand-in for Minecraft's ImpossibleTrigger: never fires; its criteria are only awarded by hand.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class ImpossibleTrigger extends SimpleCriterionTrigger<ImpossibleTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = Codec.unit(new TriggerInstance(Optional.empty()));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player) implements SimpleInstance {
    }
}
