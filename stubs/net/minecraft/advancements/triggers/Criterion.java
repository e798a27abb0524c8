// Stand-in for Minecraft's net.minecraft.advancements.triggers.Criterion: a trigger and the instance it is checked with.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    /** JSON: {"trigger": "<id in BuiltInRegistries.TRIGGER_TYPES>", "conditions": {...}}; conditions go to the trigger's codec. */
    public static final Codec<Criterion<?>> CODEC = new Codec<>() {
        @Override
        public <O> DataResult<O> encodeStart(DynamicOps<O> ops, Criterion<?> input) {
            return encode(ops, input);
        }

        private <O, I extends CriterionTriggerInstance> DataResult<O> encode(DynamicOps<O> ops, Criterion<I> input) {
            Identifier id = BuiltInRegistries.TRIGGER_TYPES.getKey(input.trigger());
            if (id == null) return DataResult.error(() -> "Unregistered trigger " + input.trigger());
            return input.trigger().codec().encodeStart(ops, input.triggerInstance()).map(conditions -> {
                Map<String, O> out = new LinkedHashMap<>();
                out.put("trigger", ops.createString(id.toString()));
                out.put("conditions", conditions);
                return ops.createMap(out);
            });
        }

        @Override
        public <O> DataResult<Criterion<?>> parse(DynamicOps<O> ops, O input) {
            return ops.getMap(input).flatMap(fields -> {
                O triggerField = fields.get("trigger");
                if (triggerField == null) return DataResult.error(() -> "Missing trigger");
                return ops.getStringValue(triggerField).flatMap(name -> {
                    Objects.requireNonNull(CriteriaTriggers.RAID_WIN); // registers the vanilla triggers
                    CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(Identifier.parse(name));
                    if (trigger == null) return DataResult.error(() -> "Unknown trigger " + name);
                    O conditions = fields.containsKey("conditions") ? fields.get("conditions") : ops.createMap(Map.of());
                    return decode(trigger, ops, conditions);
                });
            });
        }

        private <O, I extends CriterionTriggerInstance> DataResult<Criterion<?>> decode(CriterionTrigger<I> trigger,
                DynamicOps<O> ops, O conditions) {
            return trigger.codec().parse(ops, conditions).map(instance -> new Criterion<>(trigger, instance));
        }
    };
}
