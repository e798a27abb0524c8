// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayers: the vanilla layers the mod names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation TRIDENT =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "trident"), "main");

    private ModelLayers() {}
}
