// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident: a thrown trident (or a weapon
// thrown like one); the first entity it hits takes 8, and it bounces off and falls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack pickup) {
        super(EntityTypes.TRIDENT, owner, level, pickup, pickup);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return !dealtDamage && super.canHitEntity(target);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // A fixed 8 here, while Minecraft's trident adds what its enchantments give.
        float damage = 8.0F;
        Entity target = hit.getEntity();
        dealtDamage = true;
        if (level() instanceof ServerLevel level) target.hurtServer(level, damageSources().thrown(this, getOwner()), damage);
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
