// Stand-in for Fabric API's net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents: one event per creative tab for editing its item list.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
    private CreativeModeTabEvents() {}

    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    /** The tab's event; listeners run in registration order on the tab's output when it is built. */
    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, k -> EventFactory.<ModifyOutput>create(listeners -> output -> {
            for (ModifyOutput l : listeners) l.modifyOutput(output);
        }));
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
