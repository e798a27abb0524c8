// Stand-in for Minecraft's net.minecraft.world.entity.decoration.LeashFenceKnotEntity: an entity kind.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    private static final EntityType<LeashFenceKnotEntity> TYPE = EntityType.Builder.<LeashFenceKnotEntity>of(LeashFenceKnotEntity::new, MobCategory.MISC)
            .sized(0.375F, 0.5F).build(null);

    /** The knot on the fence at pos, made and added to the level if there is none. */
    public static LeashFenceKnotEntity getOrCreateKnot(Level level, BlockPos pos) {
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, new AABB(pos).inflate(1.0), e -> true)) {
            if (knot.getPos().equals(pos)) return knot;
        }
        LeashFenceKnotEntity knot = new LeashFenceKnotEntity(TYPE, level);
        knot.setPos(pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5);
        level.addFreshEntity(knot);
        return knot;
    }

    /**
     * Plays nothing here; Minecraft plays the leash knot placement sound.
     */
    public void playPlacementSound() {
    }
}
