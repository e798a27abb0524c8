// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: rolls of weighted entries, with conditions
// that must hold and functions applied to each item.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;
    private final List<Holder<LootItemCondition>> conditions;
    private final List<LootItemFunction> functions;
    private final Holder<? extends NumberProvider> rolls;

    private LootPool(List<LootPoolEntryContainer> entries, List<Holder<LootItemCondition>> conditions,
            List<LootItemFunction> functions, Holder<? extends NumberProvider> rolls) {
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
        this.functions = List.copyOf(functions);
        this.rolls = rolls;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public List<LootPoolEntryContainer> entries() {
        return entries;
    }

    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        for (Holder<LootItemCondition> c : conditions) {
            if (!c.value().test(context)) return;
        }
        Consumer<ItemStack> out = stack -> {
            ItemStack s = stack;
            for (LootItemFunction f : functions) s = f.apply(s, context);
            output.accept(s);
        };
        // The roll count is the rolls value alone, while the game adds bonus rolls scaled by the
        // context's luck.
        int n = rolls.value().getInt(context);
        for (int i = 0; i < n; i++) {
            List<LootPoolEntryContainer> open = entries.stream().filter(e -> e.canRun(context)).toList();
            if (open.isEmpty()) continue;
            int total = 0;
            // These weights ignore luck, while in the game an entry's quality times luck is added
            // to its weight.
            for (LootPoolEntryContainer e : open) total += e.getWeight();
            int pick = context.getRandom().nextInt(Math.max(1, total));
            for (LootPoolEntryContainer e : open) {
                pick -= e.getWeight();
                if (pick < 0) {
                    e.expand(context, out);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<Holder<LootItemCondition>> conditions = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();
        private Holder<? extends NumberProvider> rolls = Holder.direct(new ConstantValue(1));

        public Builder setRolls(Holder<? extends NumberProvider> rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer entry) {
            entries.add(entry);
            return this;
        }

        public Builder when(Holder<? extends LootItemCondition> condition) {
            conditions.add(Holder.direct(condition.value()));
            return this;
        }

        public Builder apply(LootItemFunction function) {
            functions.add(function);
            return this;
        }

        public LootPool build() {
            return new LootPool(entries, conditions, functions, rolls);
        }
    }
}
