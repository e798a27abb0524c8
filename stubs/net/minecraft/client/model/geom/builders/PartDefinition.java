// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition: a part's boxes, pose and children.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /**
     * Replacing a child drops its children in this stub, while Minecraft carries them over to the
     * new child.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(cubes, baked);
        part.loadPose(pose);
        return part;
    }
}
