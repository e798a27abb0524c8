// Stand-in for Minecraft's FishingRodHookedTrigger: fires on a fishing rod reeling something in; its criteria match every such event.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class FishingRodHookedTrigger extends SimpleCriterionTrigger<FishingRodHookedTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = Codec.unit(new TriggerInstance(Optional.empty()));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    /**
     * Ignores rod, hook and caught items, so every criterion matches, unlike Minecraft, whose
     * instances test rod, hooked entity and item.
     */
    public void trigger(ServerPlayer player, ItemStack rod, FishingHook hook, Collection<ItemStack> caught) {
        trigger(player, instance -> true);
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player) implements SimpleInstance {
    }
}
