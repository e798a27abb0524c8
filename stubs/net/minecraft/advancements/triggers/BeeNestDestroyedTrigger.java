// Stand-in for Minecraft's BeeNestDestroyedTrigger: fires on breaking a bee nest; its criteria match every such event.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class BeeNestDestroyedTrigger extends SimpleCriterionTrigger<BeeNestDestroyedTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = Codec.unit(new TriggerInstance(Optional.empty()));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    /**
     * Ignores the block, tool and bee count, so every criterion matches, unlike Minecraft, whose
     * instances test block, item and bees inside.
     */
    public void trigger(ServerPlayer player, BlockState state, ItemStack tool, int bees) {
        trigger(player, instance -> true);
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player) implements SimpleInstance {
    }
}
