package no.garnera.ultimateskyblock.skill;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Whether a stack may be doubled. Stacks tagged {@code never_doubled}, custom-named stacks,
 * written books and lodestone-bound compasses never are.
 */
public final class Doubling {
    /** Item tag of items that are never doubled. */
    public static final TagKey<Item> NEVER_DOUBLED = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "never_doubled"));

    private Doubling() {
    }

    /** May this stack be doubled? Empty stacks may not. */
    public static boolean mayDouble(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Any single flag is enough to block doubling.
        return Rules.mayDouble(stack.is(NEVER_DOUBLED), stack.has(DataComponents.CUSTOM_NAME),
                stack.has(DataComponents.WRITTEN_BOOK_CONTENT), stack.has(DataComponents.LODESTONE_TRACKER));
    }

    /** The gate, stripped of the registries. */
    public static final class Rules {
        private Rules() {
        }

        public static boolean mayDouble(boolean neverDoubledTag,
                                        boolean named, boolean written, boolean lodestone) {
            // Doubling is allowed only when all four flags are false.
            return !neverDoubledTag && !named && !written && !lodestone;
        }
    }
}
