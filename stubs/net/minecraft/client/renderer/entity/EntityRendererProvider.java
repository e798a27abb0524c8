// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EntityModelSet modelSet;
        private final ItemModelResolver itemModelResolver;

        public Context(EntityModelSet modelSet, ItemModelResolver itemModelResolver) {
            this.modelSet = modelSet;
            this.itemModelResolver = itemModelResolver;
        }

        public Context() {
            this(new EntityModelSet(), new ItemModelResolver());
        }

        public EntityModelSet getModelSet() { return modelSet; }
        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
