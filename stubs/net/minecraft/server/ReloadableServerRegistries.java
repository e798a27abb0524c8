// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: data-pack registries such as loot tables.
// A loot table is loaded from the server's data files (data/<namespace>/loot_table/<path>.json) the first time it is
// asked for, edited by Fabric's LootTableEvents.MODIFY listeners, and kept in the loot table registry.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final MinecraftServer server;

        public Holder(MinecraftServer server) {
            this.server = server;
        }

        /** The loot table under the key: the registered one, else loaded from the data files, else the empty table. */
        public synchronized LootTable getLootTable(ResourceKey<LootTable> key) {
            Registry<LootTable> tables = server.registryAccess().lookupOrThrow(Registries.LOOT_TABLE);
            Optional<LootTable> known = tables.getOptional(key);
            if (known.isPresent()) return known.get();
            Identifier file = key.identifier().withPrefix("loot_table/").withSuffix(".json");
            Optional<Resource> resource = server.getResourceManager().getResource(file);
            if (resource.isEmpty()) return LootTable.EMPTY;
            LootTable.Builder builder;
            try (Reader reader = resource.get().openAsReader()) {
                builder = parse(key, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Couldn't load loot table " + key.identifier() + " from " + file, e);
            }
            LootTableSource source = key.identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE)
                    ? LootTableSource.VANILLA : LootTableSource.MOD;
            LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, source, server.registryAccess());
            LootTable table = builder.build();
            Registry.register(tables, key, table);
            return table;
        }

        /** The vanilla format's parts the mod's tables use: pools with a whole number of rolls and item entries. */
        private static LootTable.Builder parse(ResourceKey<LootTable> key, JsonObject json) {
            LootTable.Builder table = LootTable.lootTable();
            if (!json.has("pools")) return table;
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                LootPool.Builder builder = LootPool.lootPool()
                        .setRolls(net.minecraft.core.Holder.direct(new ConstantValue(pool.get("rolls").getAsInt())));
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    String type = entry.get("type").getAsString();
                    if (!Identifier.parse(type).equals(Identifier.withDefaultNamespace("item"))) {
                        throw new IllegalArgumentException("loot table " + key.identifier() + ": entry type " + type + " is not read by the stand-in");
                    }
                    Identifier name = Identifier.parse(entry.get("name").getAsString());
                    Item item = BuiltInRegistries.ITEM.getOptional(name)
                            .orElseThrow(() -> new IllegalArgumentException("loot table " + key.identifier() + ": unknown item " + name));
                    builder.add(LootItem.lootTableItem(item));
                }
                table.withPool(builder);
            }
            return table;
        }
    }
}
