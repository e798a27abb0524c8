/*
 * Resolves the migration rules into a per-item lookup, built on first use, and turns legacy stacks
 * into their successors. rule() tries a stack's rules in order by marker kind and takes the first
 * match. convert() then transmutes the stack to the successor and strips or moves the legacy
 * components as each successor needs. convertAll() splits an overfull result into stacks at the
 * successor's limit. Unchanged stacks come back as the same reference, which callers test with !=
 * to detect a conversion.
 */
package no.garnera.ultimateskyblock.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.crafting.RecipeInput;

import no.garnera.ultimateskyblock.skill.perks.delver.Blueprint;
import no.garnera.ultimateskyblock.trader.Charters;
import no.garnera.ultimateskyblock.world.TunedCompass;

import org.jspecify.annotations.Nullable;

/**
 * Compiles {@link OwnItemRules} against the registries once and converts legacy stacks.
 */
public final class OwnItems {
    private OwnItems() {}

    /** @param component the resolved marker component (null for other markers) */
    private record Compiled(OwnItemRules.Rule rule, @Nullable DataComponentType<?> component, @Nullable Item to) {}

    /**
     * Item-to-rules lookup, null until first use; volatile so that a map assigned by one thread is
     * seen complete by others.
     */
    private static volatile @Nullable Map<Item, List<Compiled>> index;

    /**
     * Builds on the first call: each rule is resolved against the registries and filed under every
     * source item it names. Concurrent first calls may each build a map, and those builds hold the
     * same entries.
     */
    private static Map<Item, List<Compiled>> index() {
        Map<Item, List<Compiled>> built = index;
        if (built == null) {
            built = new HashMap<>();
            for (OwnItemRules.Rule rule : OwnItemRules.RULES) {
                // Only COMPONENT rules resolve their key as a component type id; a missing
                // registration leaves null, which rule() treats as no match.
                DataComponentType<?> type = rule.marker() == OwnItemRules.Marker.COMPONENT
                        ? BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(rule.key()))
                        : null;
                Item to = rule.to() == null ? null
                        : BuiltInRegistries.ITEM.getValue(Identifier.parse(rule.to()));
                for (String from : rule.from()) {
                    // Rules are appended in RULES order, so for paper the lodging rule is tried
                    // before wanted_note and charter, and the first match wins.
                    built.computeIfAbsent(BuiltInRegistries.ITEM.getValue(Identifier.parse(from)), k -> new ArrayList<>())
                            .add(new Compiled(rule, type, to));
                }
            }
            index = built;
        }
        return built;
    }

    public static boolean isLegacy(ItemStack stack) {
        return rule(stack) != null;
    }

    /** Whether a recipe input holds any legacy stack. */
    public static boolean anyLegacy(RecipeInput input) {
        // Stops at the first legacy stack; an empty input, or one holding only empty or unlisted
        // items, gives false.
        Map<Item, List<Compiled>> rules = index();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (!stack.isEmpty() && rules.containsKey(stack.getItem()) && isLegacy(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every stack a conversion yields: one up to the stack limit, then splits. Non-legacy stacks
     * come back as the single original.
     */
    public static java.util.List<ItemStack> convertAll(ItemStack stack) {
        ItemStack out = convert(stack);
        // A non-legacy stack comes back as the very same object, which callers compare by
        // reference to spot a conversion.
        if (out == stack || out.getCount() <= out.getMaxStackSize()) {
            return java.util.List.of(out);
        }
        java.util.List<ItemStack> parts = new ArrayList<>();
        // Splits at the successor's limit, e.g. a count of 40 with a limit of 16 yields 16, 16 and
        // 8.
        for (int left = out.getCount(); left > 0; ) {
            int n = Math.min(left, out.getMaxStackSize());
            parts.add(out.copyWithCount(n));
            left -= n;
        }
        return parts;
    }

    /** The converted stack, or the input unchanged when it isn't a legacy item. */
    public static ItemStack convert(ItemStack stack) {
        Compiled found = rule(stack);
        if (found == null) {
            return stack;
        }
        OwnItemRules.Rule rule = found.rule();
        // Only the lead rule in RULES has no target, so this branch keeps the lead and strips its
        // name and animal key.
        if (found.to() == null) {
            // No successor: keep the item, drop its name and animal key.
            ItemStack out = stack.copy();
            reset(out, DataComponents.ITEM_NAME);
            dropKey(out, "ultimateskyblock:animal");
            return out;
        }
        ItemStack out = stack.transmuteCopy(found.to());
        // A transmute keeps the source's components; clear the legacy ones.
        switch (rule.to().substring(rule.to().indexOf(':') + 1)) {
            // Cases key on the path after the first colon of the target, e.g.
            // ultimateskyblock:tuned_compass selects tuned_compass.
            case "wanted_note" -> {
                // The marker key goes, and the item name returns to the default.
                dropKey(out, rule.key());
                reset(out, DataComponents.ITEM_NAME);
            }
            case "charter" -> {
                // Paper charters carry their id as a data key: move it to the component.
                if (rule.marker() == OwnItemRules.Marker.DATA_KEY) {
                    // The id is read from the source stack and defaults to an empty string when
                    // the key is absent.
                    String id = data(stack).getStringOr(rule.key(), "");
                    out.set(Charters.CHARTER, id);
                    // Name it after the charter.
                    out.set(DataComponents.ITEM_NAME,
                            net.minecraft.network.chat.Component.translatable("charter.ultimateskyblock." + id));
                    dropKey(out, rule.key());
                }
                // Banner patterns return to the default.
                reset(out, DataComponents.BANNER_PATTERNS);
            }
            case "letter" -> {
                // Keep a model from another namespace; otherwise seat the default.
                Identifier look = out.get(DataComponents.ITEM_MODEL);
                // Resets when the model is absent, from the minecraft namespace, or has the path
                // letter in any namespace; a model with another namespace and another path is
                // kept.
                if (look == null || look.getNamespace().equals("minecraft") || look.getPath().equals("letter")) {
                    reset(out, DataComponents.ITEM_MODEL);
                }
            }
            case "blueprint" -> Blueprint.relabel(out);
            case "carried_spawner" -> {
                // Trial spawners keep a "trial" model flag.
                if (stack.is(Items.TRIAL_SPAWNER)) {
                    // The flag is the sole string entry of the custom model data; the float, flag
                    // and colour lists stay empty.
                    out.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                            java.util.List.of(), java.util.List.of(), java.util.List.of("trial"), java.util.List.of()));
                }
            }
            case "void_crate" -> {
                // Drop the crate key from the mod's nested tag.
                CustomData.update(DataComponents.CUSTOM_DATA, out, tag ->
                        tag.getCompound("ultimateskyblock").ifPresent(inner -> {
                            // Removes the crate key inside the nested ultimateskyblock compound
                            // and drops that compound once it is empty; tidyData then resets
                            // custom data if nothing else is left.
                            inner.remove(rule.key());
                            if (inner.isEmpty()) {
                                tag.remove("ultimateskyblock");
                            }
                        }));
                tidyData(out);
            }
            case "tuned_compass" -> {
                // The tune is read from the source stack before dropKey removes it from the copy.
                out.set(TunedCompass.TUNE, data(stack).getStringOr(rule.key(), ""));
                dropKey(out, rule.key());
            }
            case "homecoming_lantern" ->
                    // Restore the default item name.
                    reset(out, DataComponents.ITEM_NAME);
            // lodging_card, guide_book, run_book, wards_book, binding_clamp, creature_cage and
            // terrace land here and keep all transmuted components.
            default -> { }
        }
        return out;
    }

    /** The first stack of a conversion. */
    public static ItemStack kept(ItemStack stack) {
        // Split-off parts are not returned, so a caller of this gets at most one stack's limit.
        return convertAll(stack).getFirst();
    }

    /** Seats the item's default value for a component. */
    private static <T> void reset(ItemStack stack, DataComponentType<T> type) {
        stack.set(type, stack.getItem().components().get(type));
    }

    private static @Nullable Compiled rule(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        List<Compiled> rules = index().get(stack.getItem());
        if (rules == null) {
            return null;
        }
        // The custom data tag is copied at most once per call and shared by every DATA_KEY and
        // DATA_PATH rule tried.
        CompoundTag tag = null;
        for (Compiled compiled : rules) {
            OwnItemRules.Rule rule = compiled.rule();
            boolean matched = switch (rule.marker()) {
                case COMPONENT -> compiled.component() != null && stack.has(compiled.component());
                case DATA_KEY, DATA_PATH -> {
                    if (!stack.has(DataComponents.CUSTOM_DATA)) {
                        yield false;
                    }
                    if (tag == null) {
                        tag = data(stack);
                    }
                    // DATA_KEY looks for a top-level key such as ultimateskyblock:cage_token;
                    // DATA_PATH looks inside the nested ultimateskyblock compound, for example for
                    // its letter key.
                    yield rule.marker() == OwnItemRules.Marker.DATA_KEY
                            ? tag.contains(rule.key())
                            : tag.getCompound("ultimateskyblock")
                            .map(inner -> inner.contains(rule.key())).orElse(false);
                }
                case BOOK -> {
                    WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                    // Title and author must both match exactly, e.g. the title On Wards with the
                    // author Marrow.
                    yield book != null && rule.key().equals(book.title().raw()) && rule.extra().equals(book.author());
                }
                // A translatable item name whose key starts with the rule's prefix.
                case NAME_PREFIX -> {
                    Component name = stack.get(DataComponents.ITEM_NAME);
                    // Only translatable names count; a lead whose name key is
                    // item.ultimateskyblock.animal_ followed by any suffix matches.
                    yield name != null && name.getContents() instanceof TranslatableContents key
                            && key.getKey().startsWith(rule.key());
                }
            };
            if (matched) {
                return compiled;
            }
        }
        return null;
    }

    private static CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Reads from a copy, so reading never changes the stack; without custom data the result is
        // an empty tag.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void dropKey(ItemStack stack, String key) {
        // Only acts when custom data exists, and then resets it if removing the key emptied it.
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(key));
            tidyData(stack);
        }
    }

    private static void tidyData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.isEmpty()) {
            reset(stack, DataComponents.CUSTOM_DATA);
        }
    }

}
