// Stand-in for Minecraft's BredAnimalsTrigger: fires on breeding animals; its criteria match every such event.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import org.jspecify.annotations.Nullable;

public class BredAnimalsTrigger extends SimpleCriterionTrigger<BredAnimalsTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = Codec.unit(new TriggerInstance(Optional.empty()));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    /**
     * Ignores parent, partner and child, so every criterion matches, unlike Minecraft, whose
     * instances test each of the three entities.
     */
    public void trigger(ServerPlayer player, Animal parent, Animal partner, @Nullable AgeableMob child) {
        trigger(player, instance -> true);
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player) implements SimpleInstance {
    }
}
