// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident: an entity kind.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }
}
