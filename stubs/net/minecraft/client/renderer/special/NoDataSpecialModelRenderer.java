// Stand-in for Minecraft's net.minecraft.client.renderer.special.NoDataSpecialModelRenderer: a special model that needs no data from the stack.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface NoDataSpecialModelRenderer extends SpecialModelRenderer<Void> {
    @Override
    default @Nullable Void extractArgument(ItemStack stack) {
        return null;
    }

    @Override
    default void submit(@Nullable Void argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            int overlayCoords, boolean foil, int outlineColor) {
        submit(poseStack, collector, lightCoords, overlayCoords, foil, outlineColor);
    }

    void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, boolean foil,
            int outlineColor);

    interface Unbaked extends SpecialModelRenderer.Unbaked<Void> {
        @Override
        @Nullable NoDataSpecialModelRenderer bake(SpecialModelRenderer.BakingContext context);
    }
}
