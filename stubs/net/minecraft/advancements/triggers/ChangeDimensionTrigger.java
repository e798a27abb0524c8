// Stand-in for Minecraft's ChangeDimensionTrigger: fires when a player goes to another dimension; a criterion holds when
// its optional "from" and "to" dimensions match.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class ChangeDimensionTrigger extends SimpleCriterionTrigger<ChangeDimensionTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("from").forGetter(TriggerInstance::from),
            ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("to").forGetter(TriggerInstance::to))
            .apply(i, TriggerInstance::new));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        trigger(player, instance -> instance.from().map(from::equals).orElse(true) && instance.to().map(to::equals).orElse(true));
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player, Optional<ResourceKey<Level>> from,
            Optional<ResourceKey<Level>> to) implements SimpleInstance {
    }
}
