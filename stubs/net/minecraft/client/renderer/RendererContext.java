// Stand-in only (no such type in Minecraft): what the block entity and entity renderer contexts share (model set, item models, layers).
package net.minecraft.client.renderer;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;

public abstract class RendererContext {
    private final EntityModelSet modelSet;
    private final ItemModelResolver itemModelResolver;

    protected RendererContext(EntityModelSet modelSet, ItemModelResolver itemModelResolver) {
        this.modelSet = modelSet;
        this.itemModelResolver = itemModelResolver;
    }

    /** A fresh model set and item model resolver. */
    protected RendererContext() {
        this(new EntityModelSet(), new ItemModelResolver());
    }

    protected EntityModelSet modelSet() {
        return modelSet;
    }

    protected ItemModelResolver itemModels() {
        return itemModelResolver;
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return modelSet.bakeLayer(layer);
    }
}
