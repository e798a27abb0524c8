// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RendererContext;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Carries only a model set and item model resolver, while the game's context also holds the
     * font and other renderers.
     */
    class Context extends RendererContext {
        public Context(EntityModelSet modelSet, ItemModelResolver itemModelResolver) {
            super(modelSet, itemModelResolver);
        }

        public Context() {
        }

        public EntityModelSet getModelSet() { return modelSet(); }
        public ItemModelResolver getItemModelResolver() { return itemModels(); }
    }
}
