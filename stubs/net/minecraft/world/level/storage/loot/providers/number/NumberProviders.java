// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.NumberProviders: the number forms of
// loot files: a plain number, {"type": "minecraft:constant", "value": n}, {"type": "minecraft:uniform", "min": a, "max": b}
// (the type may be left out of the last).
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue;

/**
 * Encodes and decodes fewer forms than Minecraft's codec: it writes only constants and reads only
 * plain numbers, constant and uniform.
 */
public final class NumberProviders {
    private NumberProviders() {}

    public static final Codec<NumberProvider> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NumberProvider input) {
            return input instanceof ConstantValue c ? DataResult.success(ops.createInt(c.value()))
                    : DataResult.error(() -> "The stand-in writes constant numbers only: " + input);
        }

        @Override
        public <T> DataResult<NumberProvider> parse(DynamicOps<T> ops, T input) {
            DataResult<Number> plain = ops.getNumberValue(input);
            // Rounds to an int, so 2.5 reads as 3, where Minecraft's constant keeps the float 2.5.
            if (plain.isSuccess()) return DataResult.success(new ConstantValue(Math.round(plain.getOrThrow().floatValue())));
            return ops.getMap(input).flatMap(fields -> {
                String type = fields.containsKey("type") ? ops.getStringValue(fields.get("type")).result().orElse("") : "minecraft:uniform";
                return switch (type) {
                    case "minecraft:constant", "constant" -> Codec.FLOAT.parse(ops, fields.get("value"))
                            .map(v -> (NumberProvider) new ConstantValue(Math.round(v)));
                    case "minecraft:uniform", "uniform" -> Codec.FLOAT.parse(ops, fields.get("min")).flatMap(min ->
                            Codec.FLOAT.parse(ops, fields.get("max")).map(max -> (NumberProvider) new UniformGenerator(min, max)));
                    default -> DataResult.error(() -> "Number provider type not read by the stand-in: " + type);
                };
            });
        }
    };
}
