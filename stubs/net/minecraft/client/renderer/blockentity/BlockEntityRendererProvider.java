// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: makes a block entity renderer.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RendererContext;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /**
     * Carries only a model set and item model resolver, while the game's context also carries
     * other renderers and the font.
     */
    class Context extends RendererContext {
        public Context(EntityModelSet modelSet, ItemModelResolver itemModelResolver) {
            super(modelSet, itemModelResolver);
        }

        public Context() {
        }

        public EntityModelSet entityModelSet() { return modelSet(); }
        public ItemModelResolver itemModelResolver() { return itemModels(); }
    }
}
