// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.functions.LootItemFunctions: the vanilla loot function
// types the stand-in reads, registered in LOOT_FUNCTION_TYPE with the built-in registries.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

public final class LootItemFunctions {
    private LootItemFunctions() {}

    /**
     * Only these eight of Minecraft's function types are registered, so others, such as
     * enchant_randomly or set_components, fail to decode. These records carry no conditions list,
     * and their map codecs skip unknown fields. A conditions entry written in data is therefore
     * dropped, and each function always applies.
     */
    public static void bootstrap() {
        register("set_count", SetCount.CODEC);
        register("explosion_decay", ExplosionDecay.CODEC);
        register("set_name", SetName.CODEC);
        register("exploration_map", ExplorationMapFunction.CODEC);
        register("enchanted_count_increase", EnchantedCountIncrease.CODEC);
        register("set_book_cover", SetBookCover.CODEC);
        register("set_written_book_pages", SetWrittenBookPages.CODEC);
        register("apply_bonus", ApplyBonusCount.CODEC);
    }

    private static WrittenBookContent book(ItemStack stack) {
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        return book == null ? WrittenBookContent.EMPTY : book;
    }

    private static void register(String name, MapCodec<? extends LootItemFunction> codec) {
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE, Identifier.withDefaultNamespace(name), codec);
    }

    /** {"count": number, "add": false}: sets (or adds to) the stack's count. */
    public record SetCount(NumberProvider count, boolean add) implements LootItemFunction {
        static final MapCodec<SetCount> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                NumberProviders.CODEC.fieldOf("count").forGetter(SetCount::count),
                Codec.BOOL.optionalFieldOf("add", false).forGetter(SetCount::add)).apply(i, SetCount::new));

        @Override public MapCodec<SetCount> codec() { return CODEC; }

        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            int n = count.getInt(context);
            stack.setCount(Math.max(0, Math.min(stack.getMaxStackSize(), add ? stack.getCount() + n : n)));
            return stack;
        }
    }

    /** Each item of the stack survives an explosion rolling the loot with one over its radius. */
    public record ExplosionDecay() implements LootItemFunction {
        static final MapCodec<ExplosionDecay> CODEC = MapCodec.unit(new ExplosionDecay());

        @Override public MapCodec<ExplosionDecay> codec() { return CODEC; }

        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            Float radius = context.getOptional(LootContextParams.EXPLOSION_RADIUS);
            if (radius == null) return stack;
            int kept = 0;
            for (int i = 0; i < stack.getCount(); i++) if (context.getRandom().nextFloat() <= 1.0F / radius) kept++;
            stack.setCount(kept);
            return stack;
        }
    }

    /** {"name": component}: names the stack (its custom name). */
    public record SetName(Component name) implements LootItemFunction {
        static final MapCodec<SetName> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ComponentSerialization.CODEC.fieldOf("name").forGetter(SetName::name)).apply(i, SetName::new));

        @Override public MapCodec<SetName> codec() { return CODEC; }

        /**
         * Minecraft's set_name also reads an entity to resolve the text against and a target
         * (custom or item name); this stub reads neither and always sets the custom name
         * unresolved.
         */
        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            stack.set(DataComponents.CUSTOM_NAME, name);
            return stack;
        }
    }

    /** {"enchantment": id, "count": number, "limit": n}: a mob's drop grows by count per level of the attacker's enchantment. */
    public record EnchantedCountIncrease(Identifier enchantment, NumberProvider count, int limit) implements LootItemFunction {
        static final MapCodec<EnchantedCountIncrease> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("enchantment").forGetter(EnchantedCountIncrease::enchantment),
                NumberProviders.CODEC.fieldOf("count").forGetter(EnchantedCountIncrease::count),
                Codec.INT.optionalFieldOf("limit", 0).forGetter(EnchantedCountIncrease::limit)).apply(i, EnchantedCountIncrease::new));

        @Override public MapCodec<EnchantedCountIncrease> codec() { return CODEC; }

        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            int level = LootItemConditions.attackerLevel(context, enchantment);
            if (level == 0) return stack;
            int grown = stack.getCount() + Math.round(level * count.getFloat(context));
            stack.setCount(limit > 0 ? Math.min(limit, grown) : grown);
            return stack;
        }
    }

    /**
     * {"enchantment": id, "formula": "minecraft:binomial_with_bonus_count", "parameters": {"extra": n, "probability": p}}:
     * the stack grows by one for each of n tries (and one more a level of the tool's enchantment) that passes at p.
     */
    public record ApplyBonusCount(Identifier enchantment, Identifier formula, Binomial parameters) implements LootItemFunction {
        static final MapCodec<ApplyBonusCount> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.fieldOf("enchantment").forGetter(ApplyBonusCount::enchantment),
                Identifier.CODEC.fieldOf("formula").forGetter(ApplyBonusCount::formula),
                Binomial.CODEC.fieldOf("parameters").forGetter(ApplyBonusCount::parameters)).apply(i, ApplyBonusCount::new));

        /** The binomial formula's tries and their chance (the stand-in reads no other formula). */
        public record Binomial(int extra, float probability) {
            static final Codec<Binomial> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.fieldOf("extra").forGetter(Binomial::extra),
                    Codec.FLOAT.fieldOf("probability").forGetter(Binomial::probability)).apply(i, Binomial::new));
        }

        @Override public MapCodec<ApplyBonusCount> codec() { return CODEC; }

        /**
         * The formula is read but ignored: this stub always runs the binomial formula, while
         * Minecraft also has ore_drops and uniform_bonus_count, each with its own parameters.
         */
        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            int tries = parameters.extra() + LootItemConditions.enchantmentLevel(context.getOptional(LootContextParams.TOOL), enchantment);
            int count = stack.getCount();
            for (int i = 0; i < tries; i++) if (context.getRandom().nextFloat() < parameters.probability()) count++;
            stack.setCount(count);
            return stack;
        }
    }

    /** {"title": text, "author": name, "generation": n}: the written book's cover. */
    public record SetBookCover(Optional<Filterable<String>> title, Optional<String> author, Optional<Integer> generation)
            implements LootItemFunction {
        static final MapCodec<SetBookCover> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Filterable.codec(Codec.STRING).optionalFieldOf("title").forGetter(SetBookCover::title),
                Codec.STRING.optionalFieldOf("author").forGetter(SetBookCover::author),
                Codec.INT.optionalFieldOf("generation").forGetter(SetBookCover::generation)).apply(i, SetBookCover::new));

        @Override public MapCodec<SetBookCover> codec() { return CODEC; }

        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            WrittenBookContent book = book(stack);
            stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(title.orElse(book.title()),
                    author.orElse(book.author()), generation.orElse(book.generation()), book.pages(), book.resolved()));
            return stack;
        }
    }

    /** {"pages": [texts]}: the written book's pages, in place of those it had. */
    public record SetWrittenBookPages(List<Filterable<Component>> pages) implements LootItemFunction {
        static final MapCodec<SetWrittenBookPages> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Filterable.codec(ComponentSerialization.CODEC).listOf().fieldOf("pages").forGetter(SetWrittenBookPages::pages))
                .apply(i, SetWrittenBookPages::new));

        @Override public MapCodec<SetWrittenBookPages> codec() { return CODEC; }

        /**
         * Minecraft's function also reads a list operation (replace all, replace a section,
         * insert, append); this stub ignores it and always replaces every page.
         */
        @Override public ItemStack apply(ItemStack stack, LootContext context) {
            stack.set(DataComponents.WRITTEN_BOOK_CONTENT, book(stack).withReplacedPages(pages));
            return stack;
        }
    }
}
