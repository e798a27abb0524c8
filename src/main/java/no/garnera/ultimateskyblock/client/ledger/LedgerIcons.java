package no.garnera.ultimateskyblock.client.ledger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Resolves an identifier to a renderable stack, falling back to a book. */
public final class LedgerIcons {
    private LedgerIcons() {
    }

    /**
     * Returns a fresh stack on every call, so callers may modify it. A registered item wins; an id
     * in the mod's namespace falls to paper; anything else becomes a book.
     */
    public static ItemStack stack(Identifier id) {
        if (BuiltInRegistries.ITEM.containsKey(id)) {
            ItemStack built = new ItemStack(BuiltInRegistries.ITEM.getValue(id));
            // A registered id can still give an empty stack (for example air), which would draw
            // nothing, so it falls through to the fallbacks.
            if (!built.isEmpty()) {
                return built;
            }
        }
        // Mod ids that are not registered items are drawn as paper carrying that id
        // as its item model.
        if (id.getNamespace().equals("ultimateskyblock")) {
            ItemStack sheet = new ItemStack(Items.PAPER);
            sheet.set(DataComponents.ITEM_MODEL, id);
            return sheet;
        }
        // The last resort for unknown ids outside the mod's namespace, so a caller always gets
        // something drawable.
        return new ItemStack(Items.BOOK);
    }
}
