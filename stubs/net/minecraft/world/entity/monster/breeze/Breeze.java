// Stand-in for Minecraft's net.minecraft.world.entity.monster.breeze.Breeze: it targets the nearest player and, while
// it sees it within sixteen blocks, shoots a wind charge at it every two seconds.
package net.minecraft.world.entity.monster.breeze;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Breeze extends Monster {
    private int shootCooldown = 40;

    public Breeze(EntityType<? extends Breeze> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        addPlayerTarget();
    }

    /**
     * Minecraft's breeze also jumps about; this one only shoots.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        LivingEntity target = getTarget();
        if (target != null && --shootCooldown <= 0 && distanceToSqr(target) < 256.0 && hasLineOfSight(target)) {
            shootCooldown = 40;
            lookAt(target, 30.0F, 30.0F);
            Vec3 toward = new Vec3(target.getX() - getX(), target.getY(0.5) - getY(0.5), target.getZ() - getZ());
            level.addFreshEntity(new BreezeWindCharge(this, toward, level));
        }
    }
}
