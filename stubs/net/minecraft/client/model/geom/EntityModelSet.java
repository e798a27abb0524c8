// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes registered model layers.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.ClientHooks;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();

    /** Registers a layer's definition (the Fabric stand-in's ModelLayerRegistry calls this). */
    public static void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        LAYERS.put(location, definition);
    }

    /** A fresh part tree for the layer; a layer never registered (a vanilla one) bakes to an empty root. */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = LAYERS.get(location);
        if (definition == null) definition = ClientHooks.get().layerDefinition(location);
        // Unlike Minecraft, which throws for an unknown layer.
        return definition == null ? new ModelPart(List.of(), Map.of()) : definition.get().bakeRoot();
    }
}
