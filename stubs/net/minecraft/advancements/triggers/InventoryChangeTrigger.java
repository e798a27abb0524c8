// Stand-in for Minecraft's InventoryChangeTrigger: fires when a player's inventory changes; a criterion holds when each of
// its item predicates is met by some stack of the inventory.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class InventoryChangeTrigger extends SimpleCriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    private static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
            ItemPredicate.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(TriggerInstance::items))
            .apply(i, TriggerInstance::new));

    @Override
    public Codec<TriggerInstance> codec() {
        return CODEC;
    }

    public void trigger(ServerPlayer player, Inventory inventory) {
        trigger(player, instance -> instance.items().stream().allMatch(predicate -> {
            // Unlike the game's trigger, which also takes the changed stack, tests a lone
            // predicate only against that stack and checks slot counts, every predicate here may
            // match any stack.
            for (ItemStack stack : inventory) if (!stack.isEmpty() && predicate.test(stack)) return true;
            return false;
        }));
    }

    public record TriggerInstance(Optional<Holder<LootItemCondition>> player, List<ItemPredicate> items) implements SimpleInstance {
    }
}
