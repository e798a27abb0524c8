// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.ExtractItemDecorationsCallback: draw extra marks on an item slot.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ExtractItemDecorationsCallback {
    Event<ExtractItemDecorationsCallback> EVENT = EventFactory.create(listeners -> (graphics, font, stack, x, y) -> {
        for (ExtractItemDecorationsCallback l : listeners) l.extractItemDecorations(graphics, font, stack, x, y);
    });

    void extractItemDecorations(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y);
}
