/*
 * Checks how OwnItems converts vanilla stacks that carry the mod's old markers. A paper tagged as
 * a charter becomes the mod's charter item with its id in a data component, split into stacks of
 * at most 16, while an unmarked stack is returned untouched. Items must be registered first, which
 * the before-all hook does.
 */
package no.garnera.ultimateskyblock.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import no.garnera.ultimateskyblock.trader.Charters;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Guards the legacy-item migration: marked vanilla stacks become the mod's items, split to the new limit, and plain ones stay. */
class OwnItemsTest {

    @BeforeAll
    static void registerItems() {
        // As mod init does: vanilla items, then the mod's blocks and items, before any stack converts.
        Items.PAPER.getClass();
        ModBlocks.register();
        ModItems.CHARTER.getClass();
    }

    /**
     * Writes one string entry into a fresh custom-data tag, replacing any custom data the stack
     * had.
     */
    private static ItemStack marked(ItemStack stack, String key, String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString(key, value);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void aPaperCharterMovesItsIdToTheComponentAndSplitsToSixteen() {
        List<ItemStack> out = OwnItems.convertAll(marked(new ItemStack(Items.PAPER, 20), "ultimateskyblock:charter", "north"));
        // 20 marked papers split into a full 16 followed by 4.
        assertEquals(List.of(16, 4), out.stream().map(ItemStack::getCount).toList());
        ItemStack first = out.getFirst();
        assertTrue(first.is(ModItems.CHARTER));
        assertEquals("north", first.get(Charters.CHARTER));
        assertFalse(first.has(DataComponents.CUSTOM_DATA));        // the emptied data is reset
        assertFalse(OwnItems.isLegacy(first));
    }

    @Test
    void plainStacksStayAndANamedLeadOnlyLosesItsName() {
        ItemStack plain = new ItemStack(Items.PAPER, 3);
        // The same object comes back: a stack with nothing to convert is not copied.
        assertSame(plain, OwnItems.convert(plain));
        ItemStack lead = new ItemStack(Items.LEAD);
        // For a lead, the old marker is only this item-name key; converting removes it and keeps
        // the lead.
        lead.set(DataComponents.ITEM_NAME, Component.translatable("item.ultimateskyblock.animal_cow"));
        assertTrue(OwnItems.isLegacy(lead));
        ItemStack out = OwnItems.convert(lead);
        assertTrue(out.is(Items.LEAD));
        assertFalse(OwnItems.isLegacy(out));
    }
}
