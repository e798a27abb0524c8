// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemConditions: the vanilla loot condition
// types the stand-in reads, registered in LOOT_CONDITION_TYPE with the built-in registries.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class LootItemConditions {
    private LootItemConditions() {}

    public static void bootstrap() {
        register("random_chance", RandomChance.CODEC);
        register("survives_explosion", SurvivesExplosion.CODEC);
        register("killed_by_player", KilledByPlayer.CODEC);
        register("inverted", Inverted.CODEC);
        register("any_of", AnyOf.CODEC);
        register("all_of", AllOf.CODEC);
    }

    private static void register(String name, MapCodec<? extends LootItemCondition> codec) {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE, Identifier.withDefaultNamespace(name), codec);
    }

    /** {"chance": 0.5}: passes with that chance. */
    public record RandomChance(float chance) implements LootItemCondition {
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
}
