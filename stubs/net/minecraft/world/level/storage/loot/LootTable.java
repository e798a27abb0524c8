// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools rolled together. Rolling a table
// fires Fabric's LootTableEvents.MODIFY_DROPS on the items, as Fabric API does.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of(), List.of());

    private final List<LootPool> pools;
    private final List<LootItemFunction> functions;

    private LootTable(List<LootPool> pools, List<LootItemFunction> functions) {
        this.pools = List.copyOf(pools);
        this.functions = List.copyOf(functions);
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public List<LootPool> getPools() {
        return pools;
    }

    /** Rolls the pools and gives each item, before the drop listeners run. */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        Consumer<ItemStack> out = stack -> {
            ItemStack s = stack;
            for (LootItemFunction f : functions) s = f.apply(s, context);
            if (!s.isEmpty()) output.accept(s);
        };
        // Minecraft guards each roll against a table that nests itself, warning and stopping; this
        // stub has no such guard, so such a loop recurses without end.
        for (LootPool pool : pools) pool.addRandomItems(out, context);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        // Minecraft splits stacks above their maximum size into several before handing them on;
        // this stub passes each stack on whole.
        getRandomItemsRaw(context, items::add);
        List<ItemStack> drops = new ArrayList<>(items);
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(Holder.direct(this), context, drops);
        return new ObjectArrayList<>(drops);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext.Builder(params).create(Optional.empty()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty()));
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private final List<LootItemFunction> functions = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder apply(LootItemFunction function) {
            functions.add(function);
            return this;
        }

        public LootTable build() {
            return new LootTable(pools, functions);
        }
    }
}
