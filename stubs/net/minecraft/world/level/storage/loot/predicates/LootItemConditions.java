// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemConditions: the vanilla loot condition
// types the stand-in reads, registered in LOOT_CONDITION_TYPE with the built-in registries.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class LootItemConditions {
    private LootItemConditions() {}

    /**
     * Only these ten of Minecraft's condition types are registered, so others, such as
     * entity_properties, weather_check or reference, fail with the unknown-type error.
     */
    public static void bootstrap() {
        register("random_chance", RandomChance.CODEC);
        register("survives_explosion", SurvivesExplosion.CODEC);
        register("killed_by_player", KilledByPlayer.CODEC);
        register("inverted", Inverted.CODEC);
        register("any_of", AnyOf.CODEC);
        register("all_of", AllOf.CODEC);
        register("match_tool", MatchTool.CODEC);
        register("table_bonus", TableBonus.CODEC);
        register("random_chance_with_enchanted_bonus", RandomChanceWithEnchantedBonus.CODEC);
        register("block_state_property", BlockStateProperty.CODEC);
    }

    /** The level of the enchantment (by id) on the stack, 0 without it or without a stack. */
    public static int enchantmentLevel(ItemStack stack, Identifier enchantment) {
        if (stack == null) return 0;
        for (var e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            if (e.getKey().is(enchantment)) return e.getIntValue();
        }
        return 0;
    }

    /** The level of the enchantment on the main hand of the entity that attacked (for a mob's drops). */
    public static int attackerLevel(LootContext context, Identifier enchantment) {
        return context.getOptional(LootContextParams.ATTACKING_ENTITY) instanceof LivingEntity attacker
                ? enchantmentLevel(attacker.getMainHandItem(), enchantment) : 0;
    }

    private static void register(String name, MapCodec<? extends LootItemCondition> codec) {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE, Identifier.withDefaultNamespace(name), codec);
    }

    /** {"chance": 0.5}: passes with that chance. */
    public record RandomChance(float chance) implements LootItemCondition {
        /**
         * Minecraft reads chance as a number provider, so an object such as a uniform range parses
         * there but not in this stub.
         */
        static final MapCodec<RandomChance> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.fieldOf("chance").forGetter(RandomChance::chance)).apply(i, RandomChance::new));

        @Override public MapCodec<RandomChance> codec() { return CODEC; }

        @Override public boolean test(LootContext context) { return context.getRandom().nextFloat() < chance; }
    }

    /** Passes unless an explosion rolls the loot; then with one over the explosion's radius. */
    public record SurvivesExplosion() implements LootItemCondition {
        static final MapCodec<SurvivesExplosion> CODEC = MapCodec.unit(new SurvivesExplosion());

        @Override public MapCodec<SurvivesExplosion> codec() { return CODEC; }

        @Override public boolean test(LootContext context) {
            Float radius = context.getOptional(LootContextParams.EXPLOSION_RADIUS);
            return radius == null || context.getRandom().nextFloat() <= 1.0F / radius;
        }
    }

    /** Passes when a player dealt the last damage. */
    public record KilledByPlayer() implements LootItemCondition {
        static final MapCodec<KilledByPlayer> CODEC = MapCodec.unit(new KilledByPlayer());

        @Override public MapCodec<KilledByPlayer> codec() { return CODEC; }

        @Override public boolean test(LootContext context) { return context.hasParameter(LootContextParams.LAST_DAMAGE_PLAYER); }
    }

    /** {"term": condition}: passes when the term fails. */
    public record Inverted(LootItemCondition term) implements LootItemCondition {
        static final MapCodec<Inverted> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LootItemCondition.DIRECT_CODEC.fieldOf("term").forGetter(Inverted::term)).apply(i, Inverted::new));

        @Override public MapCodec<Inverted> codec() { return CODEC; }

        @Override public boolean test(LootContext context) { return !term.test(context); }
    }

    /** {"terms": [conditions]}: passes when one of them does. */
    public record AnyOf(List<LootItemCondition> terms) implements LootItemCondition {
        static final MapCodec<AnyOf> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LootItemCondition.DIRECT_CODEC.listOf().fieldOf("terms").forGetter(AnyOf::terms)).apply(i, AnyOf::new));

        @Override public MapCodec<AnyOf> codec() { return CODEC; }

        @Override public boolean test(LootContext context) { return terms.stream().anyMatch(t -> t.test(context)); }
    }

    /** {"terms": [conditions]}: passes when all of them do. */
    public record AllOf(List<LootItemCondition> terms) implements LootItemCondition {
        static final MapCodec<AllOf> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                LootItemCondition.DIRECT_CODEC.listOf().fieldOf("terms").forGetter(AllOf::terms)).apply(i, AllOf::new));

        @Override public MapCodec<AllOf> codec() { return CODEC; }

        @Override public boolean test(LootContext context) { return terms.stream().allMatch(t -> t.test(context)); }
    }

    /** {"block": id, "properties": {"age": "7"}}: passes when the roll's block state is of that block, with those values. */
    public record BlockStateProperty(Identifier block, Map<String, String> properties) implements LootItemCondition {
        /**
         * Minecraft's properties predicate also accepts a range object for each property; this
         * stub reads only exact strings, so a range fails to parse.
         */
        static final MapCodec<BlockStateProperty> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("block").forGetter(BlockStateProperty::block),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("properties", Map.of()).forGetter(BlockStateProperty::properties))
                .apply(i, BlockStateProperty::new));

        @Override public MapCodec<BlockStateProperty> codec() { return CODEC; }

        @Override public boolean test(LootContext context) {
            BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
            if (state == null || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(block)) return false;
            for (Map.Entry<String, String> wanted : properties.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (property == null || !wanted.getValue().equals(valueName(state, property))) return false;
            }
            return true;
        }

        private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
            return property.getName(state.getValue(property));
        }
    }

    /** {"predicate": item predicate}: passes when the roll's tool meets it. */
    public record MatchTool(ItemPredicate predicate) implements LootItemCondition {
        /**
         * Minecraft makes predicate optional and passes whenever a tool is present without one;
         * here the predicate is required.
         */
        static final MapCodec<MatchTool> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ItemPredicate.CODEC.fieldOf("predicate").forGetter(MatchTool::predicate)).apply(i, MatchTool::new));

        @Override public MapCodec<MatchTool> codec() { return CODEC; }

        @Override public boolean test(LootContext context) {
            ItemStack tool = context.getOptional(LootContextParams.TOOL);
            return tool != null && predicate.test(tool);
        }
    }

    /** {"enchantment": id, "chances": [...]}: passes with the chance at the tool's level of the enchantment. */
    public record TableBonus(Identifier enchantment, List<Float> chances) implements LootItemCondition {
        static final MapCodec<TableBonus> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("enchantment").forGetter(TableBonus::enchantment),
                Codec.FLOAT.listOf().fieldOf("chances").forGetter(TableBonus::chances)).apply(i, TableBonus::new));

        @Override public MapCodec<TableBonus> codec() { return CODEC; }

        @Override public boolean test(LootContext context) {
            int level = enchantmentLevel(context.getOptional(LootContextParams.TOOL), enchantment);
            return context.getRandom().nextFloat() < chances.get(Math.min(level, chances.size() - 1));
        }
    }

    /**
     * {"enchantment": id, "unenchanted_chance": c, "enchanted_chance": n or {"type": "minecraft:linear", "base",
     * "per_level_above_first"}}: passes with the chance for the attacker's level of the enchantment.
     */
    public record RandomChanceWithEnchantedBonus(Identifier enchantment, float unenchanted, LevelBased enchanted)
            implements LootItemCondition {
        static final MapCodec<RandomChanceWithEnchantedBonus> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("enchantment").forGetter(RandomChanceWithEnchantedBonus::enchantment),
                Codec.FLOAT.fieldOf("unenchanted_chance").forGetter(RandomChanceWithEnchantedBonus::unenchanted),
                LevelBased.CODEC.fieldOf("enchanted_chance").forGetter(RandomChanceWithEnchantedBonus::enchanted))
                .apply(i, RandomChanceWithEnchantedBonus::new));

        @Override public MapCodec<RandomChanceWithEnchantedBonus> codec() { return CODEC; }

        @Override public boolean test(LootContext context) {
            int level = attackerLevel(context, enchantment);
            return context.getRandom().nextFloat() < (level > 0 ? enchanted.at(level) : unenchanted);
        }
    }

    /** A value by enchantment level: a number, or {"type": "minecraft:linear", "base", "per_level_above_first"}. */
    public record LevelBased(float base, float perLevelAboveFirst) {
        private static final Codec<LevelBased> LINEAR = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("base").forGetter(LevelBased::base),
                Codec.FLOAT.fieldOf("per_level_above_first").forGetter(LevelBased::perLevelAboveFirst)).apply(i, LevelBased::new));
        /**
         * Minecraft's level-based values also have clamped, fraction, levels_squared and lookup
         * forms. This stub parses only a bare number or the linear fields, and it ignores "type".
         * It always writes the linear form, so a bare number n comes back as base n with
         * per_level_above_first 0.
         */
        static final Codec<LevelBased> CODEC = new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LevelBased input) {
                return LINEAR.encodeStart(ops, input);
            }

            @Override public <T> DataResult<LevelBased> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).isSuccess()
                        ? DataResult.success(new LevelBased(ops.getNumberValue(input).getOrThrow().floatValue(), 0.0F))
                        : LINEAR.parse(ops, input);
            }
        };

        public float at(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }
    }
}
