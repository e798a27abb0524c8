// Stand-in for Fabric API's net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry: tooltip lines built from a data component's value.
package net.fabricmc.fabric.api.item.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.TooltipProvider;

public final class ItemComponentTooltipProviderRegistry {
    private ItemComponentTooltipProviderRegistry() {}

    /** A component type and how its value turns into a tooltip provider. */
    public record Entry<T>(DataComponentType<T> type, Function<T, TooltipProvider> provider) {}

    /** Every registered provider, in tooltip order. */
    public static final List<Entry<?>> ENTRIES = new CopyOnWriteArrayList<>();

    /** Adds the provider after all others, so its lines come last. */
    public static <T> void addLast(DataComponentType<T> type, Function<T, TooltipProvider> provider) {
        ENTRIES.add(new Entry<>(type, provider));
    }
}
