// Stand-in for Minecraft's net.minecraft.client.model.Model: a model's part tree.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    public void setupAnim(S state) {}

    /**
     * Always a cutout render type here, but the game uses the render-type function each model is
     * built with.
     */
    public RenderType renderType(Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }
}
