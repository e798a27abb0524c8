// Stand-in for Minecraft's CuredZombieVillagerTrigger: fires when a player cures a zombie villager (the stand-in has no
// curing, so it never fires); its criteria match every such event.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class CuredZombieVillagerTrigger extends SimpleCriterionTrigger<CuredZombieVillagerTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = Codec.unit(new TriggerInstance(Optional.empty()));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player) implements SimpleInstance {
    }
}
