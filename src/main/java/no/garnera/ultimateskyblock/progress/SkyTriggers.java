/*
 * Defines the mod's custom advancement criterion triggers and registers each one in the built-in
 * trigger registry under the "ultimateskyblock" namespace. Each trigger class pairs a codec with a
 * trigger method. The codec reads a criterion's conditions from advancement JSON, and game code
 * calls the trigger method with the values it observed. That method hands a lambda to the
 * inherited SimpleCriterionTrigger.trigger(player, predicate), which tests the lambda against each
 * of that player's listening criteria. Nearly every condition is optional, and an absent one
 * matches any value.
 */
package no.garnera.ultimateskyblock.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jspecify.annotations.Nullable;

/**
 * One class can back several registered triggers that differ only in the JSON key they read:
 * TIER_UNLOCKED and TRADER_REPUTATION read "tier", while DAWN reads "day".
 */
public final class SkyTriggers {
    /**
     * Registration happens in these static initializers, in declaration order, the first time the
     * class is initialized.
     */
    public static final ThresholdTrigger TIER_UNLOCKED = register("tier_unlocked", new ThresholdTrigger("tier"));
    public static final ThresholdTrigger DAWN = register("dawn", new ThresholdTrigger("day"));
    public static final ThresholdTrigger TRADER_REPUTATION = register("trader_reputation", new ThresholdTrigger("tier"));
    /**
     * Both fields use the same class, so each criterion's name is matched against a "counter" key
     * in one and a "set" key in the other.
     */
    public static final NamedCountTrigger TEAM_COUNTER = register("team_counter", new NamedCountTrigger("counter"));
    public static final NamedCountTrigger TEAM_DISTINCT = register("team_distinct", new NamedCountTrigger("set"));
    public static final CatalystOreTrigger CATALYST_ORE = register("catalyst_ore", new CatalystOreTrigger());
    public static final AnvilCrushedTrigger ANVIL_CRUSHED = register("anvil_crushed", new AnvilCrushedTrigger());
    public static final VoidCatchTrigger VOID_CATCH = register("void_catch", new VoidCatchTrigger());
    public static final NamedTrigger ALCHEMY = register("alchemy", new NamedTrigger("made"));
    public static final PlainTrigger LAVA_DRIP = register("lava_drip", new PlainTrigger());
    public static final PlainTrigger CRAFTER_CRAFTED = register("crafter_crafted", new PlainTrigger());
    public static final PlainTrigger COPPER_GOLEM_DELIVERED = register("copper_golem_delivered", new PlainTrigger());
    public static final PlainTrigger REVIVED = register("revived", new PlainTrigger());
    public static final PlainTrigger RAID_WON = register("raid_won", new PlainTrigger());
    public static final PlainTrigger VOID_TOTEM = register("void_totem", new PlainTrigger());
    public static final NamedTrigger WORKS_ORDER = register("works_order", new NamedTrigger("order"));
    public static final NamedTrigger FEAT = register("feat", new NamedTrigger("feat"));
    public static final SkillLevelTrigger SKILL_LEVEL = register("skill_level", new SkillLevelTrigger());
    /**
     * These share the PerkTrigger class but are separate registered objects, so advancements tell
     * them apart by trigger id, not by any field.
     */
    public static final PerkTrigger PERK_TAKEN = register("perk_taken", new PerkTrigger());
    public static final PerkTrigger PERK_HONED = register("perk_honed", new PerkTrigger());
    public static final NamedTrigger OATH_SWORN = register("oath_sworn", new NamedTrigger("oath"));
    public static final BestiaryRankTrigger BESTIARY_RANK = register("bestiary_rank", new BestiaryRankTrigger());
    public static final NamedTrigger HALL_REWARD = register("hall_reward", new NamedTrigger("effect"));

    private SkyTriggers() {
    }

    /**
     * Empty on purpose: calling it forces class initialization, which runs every register call
     * above.
     */
    public static void init() {
    }

    /**
     * Registry.register returns the trigger it was given, so each field holds the registered
     * object; for example "tier_unlocked" becomes ultimateskyblock:tier_unlocked.
     */
    private static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES,
            Identifier.fromNamespaceAndPath("ultimateskyblock", name), trigger);
    }

    /**
     * Fires when a reported number reaches the criterion's threshold.
     */
    public static final class ThresholdTrigger extends SimpleCriterionTrigger<ThresholdTrigger.Instance> {
        private final Codec<Instance> codec;

        /**
         * The codec is built per instance because the threshold's JSON key comes from the
         * constructor argument. A missing threshold defaults to 0.
         */
        ThresholdTrigger(String field) {
            this.codec = RecordCodecBuilder.create(i -> i
                .group(
                    LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.INT.optionalFieldOf(field, 0).forGetter(Instance::value))
                .apply(i, Instance::new));
        }

        @Override
        public Codec<Instance> codec() {
            return codec;
        }

        public void trigger(ServerPlayer player, int reached) {
            // Passes when reached is at least the threshold: with value 3, reaching 5 or 3 passes
            // and 2 fails. With the default 0, any non-negative value passes.
            trigger(player, trigger -> reached >= trigger.value());
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, int value)
            implements SimpleInstance {
        }
    }

    /**
     * Carries only the optional player condition.
     */
    public static final class PlainTrigger extends SimpleCriterionTrigger<PlainTrigger.Instance> {
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player) {
            // The lambda accepts everything, so only the inherited player-condition check decides.
            trigger(player, trigger -> true);
        }

        public record Instance(Optional<Holder<LootItemCondition>> player)
            implements SimpleInstance {
        }
    }

    /**
     * Unlike the others, both the name and "min" are required fields, so a criterion missing
     * either fails to decode.
     */
    public static final class NamedCountTrigger extends SimpleCriterionTrigger<NamedCountTrigger.Instance> {
        private final Codec<Instance> codec;

        NamedCountTrigger(String field) {
            this.codec = RecordCodecBuilder.create(i -> i
                .group(
                    LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.STRING.fieldOf(field).forGetter(Instance::name),
                    Codec.LONG.fieldOf("min").forGetter(Instance::min))
                .apply(i, Instance::new));
        }

        @Override
        public Codec<Instance> codec() {
            return codec;
        }

        public void trigger(ServerPlayer player, String name, long value) {
            // The name must match exactly and value must be at least min. With name "fish" and min
            // 10, ("fish", 12) passes, while ("fish", 9) and ("ore", 50) fail.
            trigger(player, trigger -> trigger.name().equals(name) && value >= trigger.min());
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, String name, long min)
            implements SimpleInstance {
        }
    }

    /**
     * Matches a single optional string whose JSON key comes from the constructor argument.
     */
    public static final class NamedTrigger extends SimpleCriterionTrigger<NamedTrigger.Instance> {
        private final Codec<Instance> codec;

        NamedTrigger(String field) {
            this.codec = RecordCodecBuilder.create(i -> i
                .group(
                    LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.STRING.optionalFieldOf(field).forGetter(Instance::name))
                .apply(i, Instance::new));
        }

        @Override
        public Codec<Instance> codec() {
            return codec;
        }

        public void trigger(ServerPlayer player, String name) {
            // A criterion without a name matches every call; with one, it needs a case-sensitive
            // exact match.
            trigger(player, trigger -> trigger.name().map(name::equals).orElse(true));
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<String> name)
            implements SimpleInstance {
        }
    }

    /**
     * compactListCodec accepts either a single string or a list of strings under "catalyst".
     */
    public static final class CatalystOreTrigger extends SimpleCriterionTrigger<CatalystOreTrigger.Instance> {
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                ExtraCodecs.compactListCodec(Codec.STRING)
                    .optionalFieldOf("catalyst").forGetter(Instance::catalysts))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, String catalyst) {
            // An absent list matches any catalyst. A present list must contain it, so an
            // explicitly empty list never matches.
            trigger(player, trigger -> trigger.catalysts().map(catalysts -> catalysts.contains(catalyst)).orElse(true));
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<List<String>> catalysts)
            implements SimpleInstance {
        }
    }

    public static final class AnvilCrushedTrigger extends SimpleCriterionTrigger<AnvilCrushedTrigger.Instance> {
        /**
         * Blocks are decoded by their registry id through byNameCodec, so an unknown id fails to
         * decode.
         */
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                BuiltInRegistries.BLOCK.byNameCodec().optionalFieldOf("from").forGetter(Instance::from),
                BuiltInRegistries.BLOCK.byNameCodec().optionalFieldOf("to").forGetter(Instance::to))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, Block from, Block to) {
            // Compares by identity against the decoded registry entries; each side independently
            // matches anything when absent.
            trigger(player, trigger -> trigger.from().map(block -> block == from).orElse(true)
                && trigger.to().map(block -> block == to).orElse(true));
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<Block> from, Optional<Block> to)
            implements SimpleInstance {
        }
    }

    public static final class VoidCatchTrigger extends SimpleCriterionTrigger<VoidCatchTrigger.Instance> {
        /**
         * All six conditions besides player are optional and are combined with AND.
         */
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.optionalFieldOf("category").forGetter(Instance::category),
                ItemPredicate.CODEC.optionalFieldOf("item").forGetter(Instance::item),
                Codec.STRING.optionalFieldOf("species").forGetter(Instance::species),
                Codec.STRING.optionalFieldOf("grade").forGetter(Instance::grade),
                Codec.STRING.optionalFieldOf("tug").forGetter(Instance::tug),
                Codec.BOOL.optionalFieldOf("clean").forGetter(Instance::clean))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, String category, List<ItemStack> items,
            @Nullable String species, String grade, String tug, boolean clean) {
            // Only the caller's category is lowercased with the ROOT locale, so "JUNK" matches a
            // criterion written "junk" but never one written "Junk".
            String group = category.toLowerCase(Locale.ROOT);
            // The item predicate passes if any caught stack matches it, so an empty items list
            // fails a present predicate. Species may be null; a present species condition then
            // fails, because name.equals(null) is false.
            trigger(player, trigger -> trigger.category().map(group::equals).orElse(true)
                && trigger.item().map(predicate -> items.stream().anyMatch(predicate)).orElse(true)
                && trigger.species().map(name -> name.equals(species)).orElse(true)
                && trigger.grade().map(grade::equals).orElse(true)
                && trigger.tug().map(tug::equals).orElse(true)
                && trigger.clean().map(c -> c == clean).orElse(true));
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<String> category,
            Optional<ItemPredicate> item, Optional<String> species, Optional<String> grade,
            Optional<String> tug, Optional<Boolean> clean)
            implements SimpleInstance {
        }
    }

    /**
     * The level defaults to 1 when omitted.
     */
    public static final class SkillLevelTrigger extends SimpleCriterionTrigger<SkillLevelTrigger.Instance> {
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.optionalFieldOf("skill").forGetter(Instance::skill),
                Codec.INT.optionalFieldOf("level", 1).forGetter(Instance::level))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, String skill, int level) {
            // With skill "mining" and level 5, ("mining", 5) passes and ("mining", 4) fails.
            // Without a skill, any skill at level 1 or more passes, so level 0 passes only if the
            // criterion sets level 0 or lower.
            trigger(player, trigger -> trigger.skill().map(skill::equals).orElse(true)
                && level >= trigger.level());
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<String> skill, int level)
            implements SimpleInstance {
        }
    }

    /**
     * Matches on an optional perk id and an optional tier id.
     */
    public static final class PerkTrigger extends SimpleCriterionTrigger<PerkTrigger.Instance> {
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.optionalFieldOf("perk").forGetter(Instance::perk),
                Codec.STRING.optionalFieldOf("tier").forGetter(Instance::tier))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, String perk, String tier) {
            trigger(player, trigger -> trigger.perk().map(perk::equals).orElse(true)
                && trigger.tier().map(tier::equals).orElse(true));
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<String> perk,
            Optional<String> tier)
            implements SimpleInstance {
        }
    }

    /**
     * Rank and count both default to 1.
     */
    public static final class BestiaryRankTrigger extends SimpleCriterionTrigger<BestiaryRankTrigger.Instance> {
        private static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.optionalFieldOf("kind").forGetter(Instance::kind),
                Codec.INT.optionalFieldOf("rank", 1).forGetter(Instance::rank),
                Codec.INT.optionalFieldOf("count", 1).forGetter(Instance::count))
            .apply(i, Instance::new));

        @Override
        public Codec<Instance> codec() {
            return CODEC;
        }

        public void trigger(ServerPlayer player, String kind, int rank, IntUnaryOperator kindsAtLeast) {
            // The criterion works in one of two modes. With a kind, it needs that kind at or above
            // the criterion's rank. Without a kind, it ignores the call's kind and rank and asks
            // kindsAtLeast how many kinds reached the criterion's rank. For example, rank 2 with
            // count 3 needs kindsAtLeast(2) to return at least 3. The callback runs once per
            // kindless criterion that is checked.
            trigger(player, trigger -> trigger.kind().isPresent()
                ? trigger.kind().get().equals(kind) && rank >= trigger.rank()
                : kindsAtLeast.applyAsInt(trigger.rank()) >= trigger.count());
        }

        public record Instance(Optional<Holder<LootItemCondition>> player, Optional<String> kind, int rank,
            int count)
            implements SimpleInstance {
        }
    }
}
