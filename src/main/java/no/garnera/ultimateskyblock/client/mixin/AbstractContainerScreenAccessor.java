/*
 * Exposes private layout fields of vanilla container screens through Mixin-generated getters, so
 * other code can place its drawing relative to the panel's position, size and label offsets and
 * find the slot under the cursor.
 */
package no.garnera.ultimateskyblock.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to a container screen's layout and hovered slot.
 */
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int ultimateskyblock$leftPos();

    @Accessor("topPos")
    int ultimateskyblock$topPos();

    @Accessor("imageWidth")
    int ultimateskyblock$imageWidth();

    @Accessor("imageHeight")
    int ultimateskyblock$imageHeight();

    @Accessor("titleLabelX")
    int ultimateskyblock$titleLabelX();

    @Accessor("titleLabelY")
    int ultimateskyblock$titleLabelY();

    @Accessor("inventoryLabelX")
    int ultimateskyblock$inventoryLabelX();

    @Accessor("inventoryLabelY")
    int ultimateskyblock$inventoryLabelY();

    /**
     * Annotated nullable, so callers must handle a null result before using the slot.
     */
    @Accessor("hoveredSlot")
    @Nullable Slot ultimateskyblock$hoveredSlot();
}
