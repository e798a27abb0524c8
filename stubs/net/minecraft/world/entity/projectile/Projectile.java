// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: an entity with an owner that can be shot;
// on the server each tick it flies by its motion (pulled down by its gravity) and, meeting an entity (never its owner)
// or a block on the way, is told so (onHit, then onHitEntity or onHitBlock). It is gone after a minute or in the void.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean blocksBuilding() {
        return false;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // The inaccuracy is ignored here, unlike Minecraft, which turns the direction randomly by
        // an amount that grows with it.
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    /** The motion kept from one tick to the next (air drag). */
    protected float getInertia() {
        return 0.99F;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel) || isRemoved()) return;
        if (tickCount > 1200 || getY() < level().getMinY() - 64) {
            discard();
            return;
        }
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() < 1.0E-7) return;
        Vec3 from = position(), to = from.add(v);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, from.add(0, getBbHeight() / 2.0, 0),
                to.add(0, getBbHeight() / 2.0, 0), getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity, Double.MAX_VALUE);
        if (entityHit != null) {
            onHit(entityHit);
            return;
        }
        AABB before = getBoundingBox();
        move(MoverType.SELF, v);
        resetFallDistance();
        if (position().distanceToSqr(to) > 1.0E-6) {
            BlockPos hit = blockAhead(before.move(position().subtract(from)), v.normalize());
            if (hit != null) {
                onHit(new BlockHitResult(position(), Direction.getApproximateNearest(v).getOpposite(), hit, false));
                return;
            }
        }
        setDeltaMovement(v.scale(getInertia()).add(0.0, -getGravity(), 0.0));
    }

    /** The first block with a shape that the box meets a little further along the way. */
    private BlockPos blockAhead(AABB box, Vec3 dir) {
        AABB ahead = box.move(dir.scale(0.2)).inflate(0.05);
        for (int x = (int) Math.floor(ahead.minX); x <= (int) Math.floor(ahead.maxX); x++)
            for (int y = (int) Math.floor(ahead.minY); y <= (int) Math.floor(ahead.maxY); y++)
                for (int z = (int) Math.floor(ahead.minZ); z <= (int) Math.floor(ahead.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) return pos;
                }
        return null;
    }

    protected boolean canHitEntity(Entity target) {
        return target != owner && target.canBeHitByProjectile() && !target.isSpectator();
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else if (hit instanceof BlockHitResult blockHit) onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    protected void onHitBlock(BlockHitResult hit) {
    }
}
