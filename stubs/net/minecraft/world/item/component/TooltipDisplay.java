// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay: which tooltip parts are hidden.
package net.minecraft.world.item.component;

import java.util.Set;
import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
