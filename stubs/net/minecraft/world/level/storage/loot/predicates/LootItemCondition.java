// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a test on a loot roll.
// CODEC writes {"condition": <id of the type's codec in LOOT_CONDITION_TYPE>, ...fields}.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition input) {
            MapCodec codec = input.codec();
            Identifier id = BuiltInRegistries.LOOT_CONDITION_TYPE.getKey(codec);
            if (id == null) return DataResult.error(() -> "Unregistered loot condition type: " + input);
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("condition", ops.createString(id.toString()));
            DataResult<Map<String, T>> r = codec.encode(input, ops, fields);
            return r.map(ops::createMap);
        }

        @Override
        public <T> DataResult<LootItemCondition> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                T type = fields.get("condition");
                if (type == null) return DataResult.error(() -> "Missing loot condition type");
                return ops.getStringValue(type).flatMap(name -> {
                    Identifier id = Identifier.tryParse(name);
                    MapCodec<? extends LootItemCondition> codec = id == null ? null : BuiltInRegistries.LOOT_CONDITION_TYPE.getValue(id);
                    if (codec == null) return DataResult.error(() -> "Unknown loot condition type: " + name);
                    return codec.decode(ops, fields).map(c -> (LootItemCondition) c);
                });
            });
        }
    };

    /**
     * Minecraft's CODEC is a registry file codec that also accepts the id of a predicate file;
     * this stub reads only inline conditions and wraps each in a direct holder.
     */
    Codec<Holder<LootItemCondition>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);

    MapCodec<? extends LootItemCondition> codec();
}
