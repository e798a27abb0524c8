package no.garnera.ultimateskyblock.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.ItemStack;

/**
 * Favorited ("locked") items: a marked stack is one you keep. Sorting, depositing and quick-stacking
 * leave it where it is.
 *
 * <p>The mark is a data component on the stack itself. It persists with the stack and is synced to
 * clients through the codecs below.
 */
public final class Favorites {
    /**
     * Registered in a static initializer, so it happens once, the first time this class loads;
     * init exists only to trigger that.
     */
    public static final DataComponentType<Unit> FAVORITE = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "favorite"),
            DataComponentType.<Unit>builder()
                    .persistent(Unit.CODEC)
                    .networkSynchronized(StreamCodec.unit(Unit.INSTANCE))
                    .build());

    private Favorites() {
    }

    /** Force class loading so the component is registered before any stack serializes. */
    public static void init() {
    }

    public static boolean is(ItemStack stack) {
        // The empty check comes first, so an empty stack never reads as favorited.
        return !stack.isEmpty() && stack.has(FAVORITE);
    }

    /** Flip a stack's mark; empty stacks cannot be marked. */
    public static void toggle(ItemStack stack) {
        if (stack.isEmpty()) return;
        if (stack.has(FAVORITE)) stack.remove(FAVORITE);
        else stack.set(FAVORITE, Unit.INSTANCE);
    }

    /**
     * Remove the mark, if the stack has one.
     */
    public static void strip(ItemStack stack) {
        // Unlike toggle this does not check for empty.
        if (stack.has(FAVORITE)) stack.remove(FAVORITE);
    }
}
