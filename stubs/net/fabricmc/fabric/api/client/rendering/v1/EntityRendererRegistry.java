// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry: the renderer provider per entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private EntityRendererRegistry() {}

    public static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }
}
