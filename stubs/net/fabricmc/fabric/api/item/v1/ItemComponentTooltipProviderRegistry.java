// Stand-in for Fabric API's net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry: tooltip lines built from a data component's value.
package net.fabricmc.fabric.api.item.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipProvider;

public final class ItemComponentTooltipProviderRegistry {
    private ItemComponentTooltipProviderRegistry() {}

    /** A component type and how its value turns into a tooltip provider. */
    public record Entry<T>(DataComponentType<T> type, Function<T, TooltipProvider> provider) {
        void addToTooltip(Item.TooltipContext context, Consumer<Component> lines, TooltipFlag flag, DataComponentGetter components) {
            T value = components.get(type);
            if (value != null) provider.apply(value).addToTooltip(context, lines, flag, components);
        }
    }

    /** Every registered provider, in tooltip order. */
    public static final List<Entry<?>> ENTRIES = new CopyOnWriteArrayList<>();

    /** Adds the provider after all others, so its lines come last. */
    public static <T> void addLast(DataComponentType<T> type, Function<T, TooltipProvider> provider) {
        ENTRIES.add(new Entry<>(type, provider));
    }

    /** For a component whose value is itself a tooltip provider. */
    public static <T extends TooltipProvider> void addLast(DataComponentType<T> type) {
        ENTRIES.add(new Entry<>(type, value -> value));
    }

    /** Adds the lines of every registered provider whose component the holder (e.g. an item stack) has, in order. */
    public static void addToTooltip(Item.TooltipContext context, Consumer<Component> lines, TooltipFlag flag, DataComponentGetter components) {
        for (Entry<?> entry : ENTRIES) entry.addToTooltip(context, lines, flag, components);
    }
}
