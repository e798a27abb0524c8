// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: it sits where it is; with nothing solid below
// it, or hurt below half health (one time in four), it teleports (teleportSomewhere) to an open spot on solid ground
// within eight blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's shulker, this one fires no bullets and only sits and teleports.
 */
public class Shulker extends PathfinderMob implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        BlockPos below = blockPosition().below();
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) teleportSomewhere();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        boolean hurt = super.hurtServer(level, source, damage);
        if (hurt && isAlive() && getHealth() < getMaxHealth() * 0.5F && random.nextInt(4) == 0) teleportSomewhere();
        return hurt;
    }

    /** Up to five tries at a random open spot with solid ground under it within eight blocks; true when it moved. */
    protected boolean teleportSomewhere() {
        if (isNoAi() || !isAlive()) return false;
        BlockPos at = blockPosition();
        for (int i = 0; i < 5; i++) {
            BlockPos to = at.offset(random.nextInt(17) - 8, random.nextInt(17) - 8, random.nextInt(17) - 8);
            if (level().getBlockState(to).getCollisionShape(level(), to).isEmpty()
                    && !level().getBlockState(to.below()).getCollisionShape(level(), to.below()).isEmpty()
                    && level().getEntitiesOfClass(Shulker.class, new net.minecraft.world.phys.AABB(to)).isEmpty()) {
                teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
                return true;
            }
        }
        return false;
    }
}
