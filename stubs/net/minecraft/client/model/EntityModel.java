// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: a model posed from an entity's render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> extends Model<T> {
    protected EntityModel(ModelPart root) {
        super(root);
    }
}
