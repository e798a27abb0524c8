// Stand-in for Minecraft's net.minecraft.client.model.object.projectile.TridentModel: the trident's model and texture.
package net.minecraft.client.model.object.projectile;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public class TridentModel extends Model<Unit> {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/trident.png");

    public TridentModel(ModelPart root) {
        super(root);
    }
}
