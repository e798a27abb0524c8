// Stand-in for Minecraft's net.minecraft.client.model.object.projectile.TridentModel.
package net.minecraft.client.model.object.projectile;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Unit;

public class TridentModel extends Model<Unit> {
    public TridentModel(ModelPart root) {
        super(root);
    }
}
