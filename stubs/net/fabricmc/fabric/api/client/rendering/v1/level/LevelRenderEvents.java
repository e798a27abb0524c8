// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: hooks into level rendering (no drawing happens in the stand-in).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = EventFactory.create(listeners -> context -> {
        for (AfterTranslucentFeatures l : listeners) l.afterTranslucentFeatures(context);
    });

    @FunctionalInterface
    public interface AfterTranslucentFeatures {
        void afterTranslucentFeatures(LevelRenderContext context);
    }
}
