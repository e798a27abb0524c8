// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry: the layer definition per model layer.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private ModelLayerRegistry() {}

    public static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> PROVIDERS = new ConcurrentHashMap<>();

    public static void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        if (PROVIDERS.putIfAbsent(location, provider) != null) {
            throw new IllegalArgumentException("model layer already registered: " + location);
        }
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createLayerDefinition();
    }
}
