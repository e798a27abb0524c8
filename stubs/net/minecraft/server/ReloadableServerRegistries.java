// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: data-pack registries such as loot tables.
// A loot table is loaded from the server's data files (data/<namespace>/loot_table/<path>.json) the first time it is
// asked for, edited by Fabric's LootTableEvents.MODIFY listeners (also for a vanilla table with no file, which then
// starts empty), and kept until the data packs reload. Pools, entries and tables run their "conditions" and
// "functions" through the types registered in LOOT_CONDITION_TYPE and LOOT_FUNCTION_TYPE.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final MinecraftServer server;
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();
        /** The registries MODIFY listeners get: the server's, with a loot table lookup whose holders load on use. */
        private final HolderLookup.Provider lookup = new HolderLookup.Provider() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return key.equals(Registries.LOOT_TABLE) ? Optional.of((HolderLookup.RegistryLookup<T>) lootTables)
                        : server.registryAccess().lookup(key);
            }
        };
        private final HolderLookup.RegistryLookup<LootTable> lootTables = new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends LootTable>> key() { return Registries.LOOT_TABLE; }

            @Override public Optional<net.minecraft.core.Holder.Reference<LootTable>> get(ResourceKey<LootTable> key) {
                if (file(key).isEmpty()) return Optional.empty();
                return Optional.of(new net.minecraft.core.Holder.Reference<>(key, null) {
                    @Override public LootTable value() { return getLootTable(key); }
                    @Override public boolean isBound() { return true; }
                });
            }

            // This stub's loot table lookup lists no elements and no tags, unlike the game's,
            // which lists every loaded loot table.
            @Override public Optional<HolderSet.Named<LootTable>> get(TagKey<LootTable> tag) { return Optional.empty(); }
            @Override public Stream<net.minecraft.core.Holder.Reference<LootTable>> listElements() { return Stream.empty(); }
            @Override public Stream<HolderSet.Named<LootTable>> listTags() { return Stream.empty(); }
        };

        public Holder(MinecraftServer server) {
            this.server = server;
        }

        /** Forgets the loaded tables (a data pack reload); they load again when next asked for. */
        public synchronized void reload() {
            tables.clear();
        }

        private Optional<Resource> file(ResourceKey<LootTable> key) {
            return server.getResourceManager().getResource(key.identifier().withPrefix("loot_table/").withSuffix(".json"));
        }

        /** The loot table under the key: loaded from the data files and modified, else LootTable.EMPTY. */
        public synchronized LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable known = tables.get(key);
            if (known != null) return known;
            Optional<Resource> resource = file(key);
            LootTable.Builder builder = LootTable.lootTable();
            if (resource.isPresent()) {
                try (Reader reader = resource.get().openAsReader()) {
                    builder = parse(JsonParser.parseReader(reader).getAsJsonObject());
                } catch (IOException | RuntimeException e) {
                    System.err.println("[stand-in] couldn't load loot table " + key.identifier() + ": " + e);
                    tables.put(key, LootTable.EMPTY);
                    return LootTable.EMPTY;
                }
            }
            LootTableSource source = key.identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE)
                    ? LootTableSource.VANILLA : LootTableSource.MOD;
            LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, source, lookup);
            LootTable built = builder.build();
            LootTable table = resource.isEmpty() && built.getPools().isEmpty() ? LootTable.EMPTY : built;
            tables.put(key, table);
            return table;
        }

        /** The vanilla format: "pools" (rolls, entries, conditions, functions) and the table's "functions". */
        private LootTable.Builder parse(JsonObject json) {
            LootTable.Builder table = LootTable.lootTable();
            for (JsonElement p : array(json, "pools")) {
                JsonObject pool = p.getAsJsonObject();
                LootPool.Builder builder = LootPool.lootPool()
                        .setRolls(net.minecraft.core.Holder.direct(read(NumberProviders.CODEC, pool.get("rolls"))));
                for (JsonElement e : array(pool, "entries")) builder.add(entry(e.getAsJsonObject()));
                for (LootItemCondition c : conditions(pool)) builder.when(net.minecraft.core.Holder.direct(c));
                for (LootItemFunction f : functions(pool)) builder.apply(f);
                table.withPool(builder);
            }
            for (LootItemFunction f : functions(json)) table.apply(f);
            return table;
        }

        /** Entries: "minecraft:item" (name), "minecraft:loot_table" (value), "minecraft:tag" (name, expand), "minecraft:empty". */
        private LootPoolEntryContainer entry(JsonObject json) {
            // Only the type's path is matched, so the namespace is ignored.
            String type = Identifier.parse(json.get("type").getAsString()).getPath();
            LootPoolEntryContainer entry = switch (type) {
                case "item" -> item(Identifier.parse(json.get("name").getAsString()));
                case "loot_table" -> NestedLootTable.lootTableReference(lootTables.getOrThrow(
                        ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(json.get("value").getAsString()))));
                case "tag" -> tag(TagKey.create(Registries.ITEM, Identifier.parse(json.get("name").getAsString())),
                        json.has("expand") && json.get("expand").getAsBoolean());
                case "empty" -> (context, output) -> {};
                // The game also reads the "alternatives", "group", "sequence" and "dynamic" entry
                // types, which this stub rejects.
                default -> throw new IllegalArgumentException("entry type " + type + " is not read by the stand-in");
            };
            // An entry's "quality", which the game uses with luck to adjust the weight, is not
            // read here.
            int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
            return new Single(entry, weight, conditions(json), functions(json));
        }

        /** The item's entry; an item the stand-in's registry lacks (it has fewer than the game) gives nothing. */
        private static LootPoolEntryContainer item(Identifier id) {
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            // The game fails to parse a table that names an unknown item; this stub keeps the
            // table and drops only that entry.
            if (item.isEmpty()) System.err.println("[stand-in] loot entry item " + id + " is not registered; it gives nothing");
            return item.<LootPoolEntryContainer>map(LootItem::lootTableItem).orElse((context, output) -> {});
        }

        /** Every item of the tag, or (expanded) one of them. */
        private static LootPoolEntryContainer tag(TagKey<Item> tag, boolean expand) {
            return (context, output) -> {
                List<net.minecraft.core.Holder<Item>> items = new ArrayList<>();
                BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(items::add);
                // With "expand", the game makes each tagged item its own weighted choice in the
                // pool, while this stub picks one item uniformly inside a single entry.
                if (expand && !items.isEmpty()) items = List.of(items.get(context.getRandom().nextInt(items.size())));
                for (net.minecraft.core.Holder<Item> item : items) output.accept(new ItemStack(item.value()));
            };
        }

        private List<LootItemCondition> conditions(JsonObject json) {
            List<LootItemCondition> out = new ArrayList<>();
            for (JsonElement c : array(json, "conditions")) out.add(read(LootItemCondition.DIRECT_CODEC, c));
            return out;
        }

        private List<LootItemFunction> functions(JsonObject json) {
            List<LootItemFunction> out = new ArrayList<>();
            for (JsonElement f : array(json, "functions")) out.add(read(LootItemFunction.DIRECT_CODEC, f));
            return out;
        }

        private static Iterable<JsonElement> array(JsonObject json, String name) {
            return json.has(name) ? json.getAsJsonArray(name) : List.of();
        }

        private <T> T read(Codec<T> codec, JsonElement json) {
            return codec.parse(RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()), json)
                    .getOrThrow(IllegalArgumentException::new);
        }
    }

    /** An entry with its weight, the conditions that let it be chosen and the functions applied to what it gives. */
    private record Single(LootPoolEntryContainer entry, int weight, List<LootItemCondition> conditions,
            List<LootItemFunction> functions) implements LootPoolEntryContainer {
        @Override public int getWeight() { return weight; }

        @Override public boolean canRun(LootContext context) {
            for (LootItemCondition c : conditions) if (!c.test(context)) return false;
            return true;
        }

        @Override public void expand(LootContext context, Consumer<ItemStack> output) {
            entry.expand(context, stack -> {
                ItemStack s = stack;
                for (LootItemFunction f : functions) s = f.apply(s, context);
                output.accept(s);
            });
        }
    }
}
